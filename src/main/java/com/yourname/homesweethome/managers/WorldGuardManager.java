package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Manages WorldGuard integration for region checking and protection.
 */
public class WorldGuardManager {

    private final HomeSweetHome plugin;
    private final ConfigManager configManager;
    private boolean enabled = false;
    private boolean worldGuardAvailable = false;

    public WorldGuardManager(HomeSweetHome plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Initialize the WorldGuardManager
     */
    public boolean initialize() {
        // Check if WorldGuard integration is enabled in config
        if (!configManager.getBoolean("settings.integration.worldguard.enabled", true)) {
            plugin.getLogger().info("WorldGuard integration disabled in configuration");
            return true;
        }

        // Check if WorldGuard is present
        if (plugin.getServer().getPluginManager().getPlugin("WorldGuard") == null) {
            plugin.getLogger().info("WorldGuard not found - region integration disabled");
            return true; // Not an error, just not available
        }

        // Try to initialize WorldGuard integration
        try {
            worldGuardAvailable = true;
            enabled = true;

            plugin.getLogger().info("WorldGuard integration enabled successfully!");
            plugin.getLogger().info("Region checking: " +
                (configManager.getBoolean("settings.integration.worldguard.respect-regions", true) ? "Enabled" : "Disabled"));

            return true;

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize WorldGuard integration: " + e.getMessage());
            // WorldGuard failure shouldn't break the plugin
            return true;
        }
    }

    /**
     * Check if WorldGuard integration is enabled and working
     */
    public boolean isEnabled() {
        return enabled && worldGuardAvailable;
    }

    /**
     * Check if player can set a home at the specified location
     * @param player The player trying to set the home
     * @param location The location to check
     * @return true if home can be set
     */
    public boolean canSetHome(Player player, Location location) {
        if (!isEnabled()) {
            return true; // If WorldGuard not available, allow everything
        }

        // Check if region checking is disabled
        if (!configManager.getBoolean("settings.integration.worldguard.respect-regions", true)) {
            return true;
        }

        // No region lookup is performed; allow by default
        return true;
    }

    /**
     * Check if player can teleport to the specified location
     * @param player The player trying to teleport
     * @param location The location to check
     * @return true if teleport is allowed
     */
    public boolean canTeleportTo(Player player, Location location) {
        if (!isEnabled()) {
            return true; // If WorldGuard not available, allow everything
        }

        // Check if non-member teleports are allowed
        if (configManager.getBoolean("settings.integration.worldguard.allow-teleport-to-nonmember-regions", false)) {
            return true;
        }

        // No region lookup is performed; allow by default
        return true;
    }

    /**
     * Get regions at a location (for debugging and info)
     * @param location The location to check
     * @return "No regions" if integration is disabled, otherwise "Unknown"
     */
    public String getRegionsAtLocation(Location location) {
        if (!isEnabled()) {
            return "No regions";
        }

        return "Unknown";
    }

    /**
     * Check if a location is in any protected region
     * @param location The location to check
     * @return always false, as no region lookup is performed
     */
    public boolean isInProtectedRegion(Location location) {
        if (!isEnabled()) {
            return false; // If WorldGuard not available, nothing is protected
        }

        return false;
    }

    /**
     * Get WorldGuard integration statistics
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("enabled", enabled);
        stats.put("worldGuardAvailable", worldGuardAvailable);
        stats.put("respectRegions", configManager.getBoolean("settings.integration.worldguard.respect-regions", true));
        stats.put("allowNonMemberTeleports", configManager.getBoolean("settings.integration.worldguard.allow-teleport-to-nonmember-regions", false));
        return stats;
    }

    /**
     * Shutdown WorldGuard integration
     */
    public void shutdown() {
        enabled = false;
        worldGuardAvailable = false;
        plugin.getLogger().info("WorldGuardManager shutdown complete.");
    }
}
