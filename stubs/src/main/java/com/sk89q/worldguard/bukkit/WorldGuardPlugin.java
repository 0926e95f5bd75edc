// Stand-in for the WorldGuard plug-in (not the real one): an empty plug-in of that name, which is
// all that the plug-in looks for.
package com.sk89q.worldguard.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
}
