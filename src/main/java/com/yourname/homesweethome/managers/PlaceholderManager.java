/*
 * Publishes per-player home, teleport and economy values as PlaceholderAPI placeholders under the
 * identifier "homesweethome". Call initialize first: it registers the expansion only when the
 * PlaceholderAPI plugin is loaded, and it records success in a flag that shutdown later reads.
 * onPlaceholderRequest matches the requested key against fixed names and name prefixes. It reads
 * home counts and maps synchronously from HomeManager, cooldown and teleport state from
 * TeleportManager, and limits and prices from the plugin's permission and economy managers.
 * Home-name lookups lowercase the name, so a home is found only under a lowercase map key.
 */
package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.data.Home;

import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlaceholderManager extends PlaceholderExpansion {

    private final HomeSweetHome plugin;
    private final HomeManager homeManager;
    private final TeleportManager teleportManager;

    /**
     * Set only after register() succeeds in initialize and cleared in shutdown, so unregister is
     * called only for an expansion this instance registered.
     */
    private boolean registered = false;

    public PlaceholderManager(HomeSweetHome plugin, HomeManager homeManager, TeleportManager teleportManager) {
        this.plugin = plugin;
        this.homeManager = homeManager;
        this.teleportManager = teleportManager;
    }

    /**
     * Initialize PlaceholderAPI integration
     */
    public boolean initialize() {
        try {
            // An absent PlaceholderAPI counts as success so plugin startup continues, but
            // registered stays false and shutdown skips unregistering.
            if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
                plugin.getLogger().info("PlaceholderAPI not found - placeholder integration disabled");
                return true; // Not an error - PlaceholderAPI is optional
            }

            if (this.register()) {
                registered = true;
                plugin.getLogger().info("PlaceholderAPI integration enabled successfully!");
                plugin.getLogger().info("Available placeholders:");
                // The log names four keys, but onPlaceholderRequest also answers others, such as
                // has_homes, is_teleporting, the home_x_ prefix and the economy keys.
                plugin.getLogger().info("- %homesweethome_homes_count% - Number of homes");
                plugin.getLogger().info("- %homesweethome_homes_max% - Maximum homes allowed");
                plugin.getLogger().info("- %homesweethome_homes_remaining% - Remaining home slots");
                plugin.getLogger().info("- %homesweethome_default_home% - Default home name");
                return true;
            } else {
                plugin.getLogger().warning("Failed to register PlaceholderAPI expansion");
                return false;
            }

        } catch (Exception e) {
            // Any exception during lookup or registration is reduced to a warning and false, so
            // initialize never throws.
            plugin.getLogger().warning("Error initializing PlaceholderAPI integration: " + e.getMessage());
            return false;
        }
    }

    @Override
    public @NotNull String getIdentifier() {
        return "homesweethome";
    }

    @Override
    public @NotNull String getAuthor() {
        // This is the toString of the author list, so it comes out bracketed and comma-separated,
        // for example "[a, b]".
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // This is checked by PlaceholderAPI to prevent it from unregistering on reload
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        // With no player there are no homes to read, so empty text is returned rather than null,
        // which would leave the raw placeholder in place.
        if (player == null) {
            return "";
        }

        try {
            // Basic home information placeholders
            if (params.equals("homes_count")) {
                int count = homeManager.getPlayerHomeCountSync(player.getUniqueId());
                return String.valueOf(count);
            }

            if (params.equals("homes_max")) {
                int maxHomes = plugin.getPermissionManager().getMaxHomes(player);
                // Integer.MAX_VALUE is treated as an unlimited limit and shown as "∞".
                return maxHomes == Integer.MAX_VALUE ? "∞" : String.valueOf(maxHomes);
            }

            if (params.equals("homes_remaining")) {
                int currentHomes = homeManager.getPlayerHomeCountSync(player.getUniqueId());
                int maxHomes = plugin.getPermissionManager().getMaxHomes(player);

                // The unlimited check must come before the subtraction. Otherwise the result is a
                // huge number, not "∞".
                if (maxHomes == Integer.MAX_VALUE) {
                    return "∞";
                }

                // Clamped at zero for players over their limit: max 5 with 7 homes gives 0, and
                // max 5 with 2 homes gives 3.
                int remaining = Math.max(0, maxHomes - currentHomes);
                return String.valueOf(remaining);
            }

            if (params.equals("default_home")) {
                // This value does not depend on the player, so every player sees the same name.
                return homeManager.getDefaultHomeName();
            }

            // Teleport status placeholders
            if (params.equals("teleport_cooldown")) {
                if (teleportManager.isOnCooldown(player)) {
                    // The value is passed through as a bare number in whatever unit
                    // getRemainingCooldown uses. When no cooldown is active, the reply is "0".
                    long remaining = teleportManager.getRemainingCooldown(player);
                    return String.valueOf(remaining);
                }
                return "0";
            }

            // Check if player has any homes
            if (params.equals("has_homes")) {
                int count = homeManager.getPlayerHomeCountSync(player.getUniqueId());
                return count > 0 ? "true" : "false";
            }

            // Check if player is in a teleportation process
            if (params.equals("is_teleporting")) {
                return teleportManager.isTeleporting(player) ? "true" : "false";
            }

            // Home-specific placeholders (for specific home names)
            if (params.startsWith("home_exists_")) {
                // "home_exists_Base" yields "Base", which is looked up as "base". The bare prefix
                // leaves an empty name and answers "false".
                String homeName = params.substring("home_exists_".length());
                if (homeName.isEmpty()) {
                    return "false";
                }

                try {
                    Map<String, Home> homes = homeManager.getPlayerHomesSync(player.getUniqueId());
                    boolean exists = homes.containsKey(homeName.toLowerCase());
                    return exists ? "true" : "false";
                } catch (Exception e) {
                    // This inner catch answers "false" instead of letting the outer catch return
                    // null, so a failed lookup never shows the raw placeholder.
                    return "false";
                }
            }

            if (params.startsWith("home_world_")) {
                String homeName = params.substring("home_world_".length());
                if (homeName.isEmpty()) {
                    return "";
                }

                try {
                    Map<String, Home> homes = homeManager.getPlayerHomesSync(player.getUniqueId());
                    Home home = homes.get(homeName.toLowerCase());
                    return home != null ? home.getWorldName() : "";
                } catch (Exception e) {
                    return "";
                }
            }

            // "home_x_Base" passes "Base" and axis "x" to getHomeCoordinate, which does the
            // lowercasing and the empty-name check.
            if (params.startsWith("home_x_")) {
                String homeName = params.substring("home_x_".length());
                return getHomeCoordinate(player, homeName, "x");
            }

            if (params.startsWith("home_y_")) {
                String homeName = params.substring("home_y_".length());
                return getHomeCoordinate(player, homeName, "y");
            }

            if (params.startsWith("home_z_")) {
                String homeName = params.substring("home_z_".length());
                return getHomeCoordinate(player, homeName, "z");
            }

            // Economy placeholders
            if (params.equals("economy_enabled")) {
                return plugin.getEconomyManager().isEnabled() ? "true" : "false";
            }

            if (params.equals("home_cost")) {
                // When the economy is enabled the cost is formatted by the economy manager. When
                // it is disabled the reply is a plain "0" with no currency formatting.
                if (plugin.getEconomyManager().isEnabled()) {
                    double cost = plugin.getEconomyManager().getHomeCost();
                    return plugin.getEconomyManager().formatMoney(cost);
                }
                return "0";
            }

            if (params.equals("teleport_cost")) {
                if (plugin.getEconomyManager().isEnabled()) {
                    double cost = plugin.getEconomyManager().getTeleportCost();
                    return plugin.getEconomyManager().formatMoney(cost);
                }
                return "0";
            }

            // Returning null tells PlaceholderAPI that the key is unknown, so the placeholder text
            // stays as written.
            return null; // Placeholder not found

        } catch (Exception e) {
            // The message is logged at FINE, below Java logging's default INFO level, so it only
            // appears if logging is set to a finer level.
            plugin.getLogger().fine("Error processing placeholder '" + params +
                    "' for player " + player.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Helper method to get home coordinates
     */
    private String getHomeCoordinate(Player player, String homeName, String coordinate) {
        if (homeName.isEmpty()) {
            return "";
        }

        try {
            Map<String, Home> homes = homeManager.getPlayerHomesSync(player.getUniqueId());
            Home home = homes.get(homeName.toLowerCase());

            if (home == null) {
                return "";
            }

            // Callers in this class pass only "x", "y" or "z". Any other axis falls to default and
            // gives empty text.
            switch (coordinate.toLowerCase()) {
                case "x":
                    // The int cast drops the fraction toward zero: 64.9 shows as 64 and -12.7
                    // shows as -12.
                    return String.valueOf((int) home.getX());
                case "y":
                    return String.valueOf((int) home.getY());
                case "z":
                    return String.valueOf((int) home.getZ());
                default:
                    return "";
            }
        } catch (Exception e) {
            plugin.getLogger().fine("Error getting home coordinate: " + e.getMessage());
            return "";
        }
    }

    /**
     * Check if PlaceholderAPI integration is registered
     */
    public boolean isPlaceholderRegistered() {
        return registered;
    }

    /**
     * Shutdown and unregister placeholder expansion
     */
    public void shutdown() {
        // The flag is cleared after unregistering, so a second shutdown call does not unregister
        // again. The closing log line is written on every call.
        if (registered) {
            this.unregister();
            registered = false;
        }
        plugin.getLogger().info("PlaceholderManager shutdown complete.");
    }
}
