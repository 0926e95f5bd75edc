// Stand-in for the Bukkit API (not the real one): something in a world that can be hurt.
package org.bukkit.entity;

public interface Entity {
    String getName();
}
