// Stand-in for the Bukkit API (not the real one): an entity that can click in inventories.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
