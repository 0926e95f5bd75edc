// Stand-in for the Bukkit API (not the real one): the item types that the plug-in and its config name.
package org.bukkit;

public enum Material {
    AIR, ARROW, BARRIER, OAK_DOOR, RED_BED
}
