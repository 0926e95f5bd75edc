// Stand-in for the Bukkit API (not the real one): the sounds that the plug-in's config names.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_ENDERMAN_TELEPORT, ENTITY_VILLAGER_NO
}
