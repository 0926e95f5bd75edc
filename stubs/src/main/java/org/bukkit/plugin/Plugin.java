// Stand-in for the Bukkit API (not the real one): a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    Server getServer();

    Logger getLogger();
}
