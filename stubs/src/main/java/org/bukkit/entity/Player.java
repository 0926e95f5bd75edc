// Stand-in for the Bukkit API (not the real one): the one online player, with an offline-mode UUID,
// a location, a bed, permissions, messages that go to the console and an open inventory.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;

public class Player implements HumanEntity, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile Location location;
    private volatile Location bed;
    private volatile boolean op;
    private volatile Inventory openInventory;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * This always succeeds here and fires no teleport event, unlike Bukkit, where a cancelled
     * PlayerTeleportEvent makes it return false.
     */
    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    public Location getRespawnLocation() {
        return bed;
    }

    public Location getBedSpawnLocation() {
        return bed;
    }

    public void setBedSpawnLocation(Location bed) {
        this.bed = bed;
    }

    /**
     * The body is empty here, so nothing plays; Bukkit plays the sound to the player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void sendMessage(String message) {
        // The message goes to the console with the name in front, not to the player's chat as in
        // Bukkit.
        server.print(name + ": " + message);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    /** A value set for the player, else the registered permission's default, else op only. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase());
        if (set != null) {
            return set;
        }
        Permission permission = server.getPluginManager().getPermission(node);
        return permission != null ? permission.getDefault().getValue(op) : op;
    }

    /**
     * This gives null when nothing is open, unlike Bukkit, which returns an InventoryView that is
     * never null.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    /** Opens the inventory and prints its title and each filled slot. */
    public void openInventory(Inventory inventory) {
        if (openInventory != null) {
            closeInventory();
        }
        openInventory = inventory;
        server.print(name + " opens \"" + inventory.getTitle() + "\" (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = meta == null ? null : meta.getLore();
                server.print("  [" + slot + "] " + item.getType() + (meta == null ? "" : " \"" + meta.getDisplayName() + "\"")
                    + (lore == null || lore.isEmpty() ? "" : " | " + String.join(" | ", lore)));
            }
        }
    }

    public void closeInventory() {
        Inventory inventory = openInventory;
        if (inventory != null) {
            openInventory = null;
            server.print(name + " closes \"" + inventory.getTitle() + "\"");
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, inventory));
        }
    }
}
