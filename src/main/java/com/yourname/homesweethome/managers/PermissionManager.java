package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * Manages all permission-related operations and provides convenient permission checking methods
 */
public class PermissionManager {

    private final HomeSweetHome plugin;
    private final ConfigManager configManager;

    // Caches for permission checks and home limits
    private final Map<String, Boolean> permissionCache;
    /**
     * permissionCache is keyed by "<uuid>:<node>" and homeLimitCache by the bare UUID string.
     * clearPermissionCache relies on both formats.
     */
    private final Map<String, Integer> homeLimitCache;

    // Permission node constants for easy reference
    public static final String BASE_PERMISSION = "homesweethome";
    public static final String HOME_USE = BASE_PERMISSION + ".home";
    public static final String SETHOME = BASE_PERMISSION + ".sethome";
    public static final String DELHOME = BASE_PERMISSION + ".delhome";
    public static final String BED = BASE_PERMISSION + ".bed";
    public static final String GUI = BASE_PERMISSION + ".gui";
    public static final String UNLIMITED = BASE_PERMISSION + ".unlimited";

    // Admin permissions
    public static final String ADMIN_BASE = BASE_PERMISSION + ".admin";
    public static final String ADMIN_TP = ADMIN_BASE + ".tp";
    public static final String ADMIN_DELETE = ADMIN_BASE + ".delete";
    public static final String ADMIN_LIST = ADMIN_BASE + ".list";
    public static final String ADMIN_RELOAD = ADMIN_BASE + ".reload";
    public static final String ADMIN_INFO = ADMIN_BASE + ".info";
    public static final String ADMIN_STATS = ADMIN_BASE + ".stats";
    public static final String ADMIN_SETHOME = ADMIN_BASE + ".sethome";

    // Bypass permissions
    public static final String BYPASS_COOLDOWN = ADMIN_BASE + ".bypass.cooldown";
    public static final String BYPASS_DELAY = ADMIN_BASE + ".bypass.delay";
    public static final String BYPASS_COST = ADMIN_BASE + ".bypass.cost";
    public static final String BYPASS_WORLD = ADMIN_BASE + ".bypass.worldrestriction";

    // Economy permissions
    public static final String ECONOMY_FREE = BASE_PERMISSION + ".economy.free";

    public PermissionManager(HomeSweetHome plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.permissionCache = new HashMap<>();
        this.homeLimitCache = new HashMap<>();
    }

    // ====================================================================
    // BASIC PERMISSION CHECKS
    // ====================================================================

    /**
     * Check if player has a specific permission (with caching)
     */
    public boolean hasPermission(Player player, String permission) {
        // The key has the form "<uuid>:<node>". The ":" separator keeps prefix removal in
        // clearPermissionCache limited to one player.
        String cacheKey = player.getUniqueId() + ":" + permission;

        // A result stays cached until clearPermissionCache or clearAllCaches runs. Permission
        // changes made in between are not seen here.
        if (permissionCache.containsKey(cacheKey)) {
            return permissionCache.get(cacheKey);
        }

        boolean hasPermission = player.hasPermission(permission);
        permissionCache.put(cacheKey, hasPermission);
        return hasPermission;
    }

    /**
     * Check if player can use homes at all
     */
    public boolean canUseHomes(Player player) {
        return hasPermission(player, HOME_USE);
    }

    /**
     * Check if player can set homes
     */
    public boolean canSetHomes(Player player) {
        return hasPermission(player, SETHOME);
    }

    /**
     * Check if player can delete homes
     */
    public boolean canDeleteHomes(Player player) {
        return hasPermission(player, DELHOME);
    }

    /**
     * Check if player can use bed/spawn teleportation
     */
    public boolean canUseBed(Player player) {
        return hasPermission(player, BED);
    }

    /**
     * Check if player can use GUI
     */
    public boolean canUseGUI(Player player) {
        return hasPermission(player, GUI);
    }

    /**
     * Check if player has unlimited homes
     */
    public boolean hasUnlimitedHomes(Player player) {
        return hasPermission(player, UNLIMITED);
    }

    // ====================================================================
    // ADMIN PERMISSION CHECKS
    // ====================================================================

    /**
     * Check if player is an admin
     */
    public boolean isAdmin(Player player) {
        return hasPermission(player, ADMIN_BASE);
    }

    /**
     * Check if player can teleport to other players' homes
     */
    public boolean canTeleportToOtherHomes(Player player) {
        return hasPermission(player, ADMIN_TP);
    }

    /**
     * Check if player can delete other players' homes
     */
    public boolean canDeleteOtherHomes(Player player) {
        return hasPermission(player, ADMIN_DELETE);
    }

    /**
     * Check if player can list other players' homes
     */
    public boolean canListOtherHomes(Player player) {
        return hasPermission(player, ADMIN_LIST);
    }

    /**
     * Check if player can reload the plugin
     */
    public boolean canReloadPlugin(Player player) {
        return hasPermission(player, ADMIN_RELOAD);
    }

    /**
     * Check if player can view player info
     */
    public boolean canViewPlayerInfo(Player player) {
        return hasPermission(player, ADMIN_INFO);
    }

    /**
     * Check if player can view global statistics
     */
    public boolean canViewStats(Player player) {
        return hasPermission(player, ADMIN_STATS);
    }

    /**
     * Check if player can set homes for other players
     */
    public boolean canSetHomesForOthers(Player player) {
        return hasPermission(player, ADMIN_SETHOME);
    }

    // ====================================================================
    // BYPASS PERMISSION CHECKS
    // ====================================================================

    /**
     * Check if player can bypass cooldowns
     */
    public boolean canBypassCooldown(Player player) {
        return hasPermission(player, BYPASS_COOLDOWN);
    }

    /**
     * Check if player can bypass teleport delays
     */
    public boolean canBypassDelay(Player player) {
        return hasPermission(player, BYPASS_DELAY);
    }

    /**
     * Check if player can bypass teleport costs
     */
    public boolean canBypassCost(Player player) {
        // Holding either node is enough.
        return hasPermission(player, BYPASS_COST) || hasPermission(player, ECONOMY_FREE);
    }

    /**
     * Check if player can bypass world restrictions
     */
    public boolean canBypassWorldRestrictions(Player player) {
        return hasPermission(player, BYPASS_WORLD);
    }

    // ====================================================================
    // HOME LIMIT CHECKS
    // ====================================================================

    /**
     * Get the maximum number of homes a player can set based on permissions
     */
    public int getMaxHomes(Player player) {
        // The computed limit is cached per player. Changes to permissions or to the home-limits
        // config take effect only after the cache is cleared.
        String cacheKey = player.getUniqueId().toString();

        if (homeLimitCache.containsKey(cacheKey)) {
            return homeLimitCache.get(cacheKey);
        }

        int maxHomes = calculateMaxHomes(player);
        homeLimitCache.put(cacheKey, maxHomes);
        return maxHomes;
    }

    /**
     * Calculate the maximum number of homes based on permissions and config
     */
    private int calculateMaxHomes(Player player) {
        // Check unlimited permission first
        if (hasUnlimitedHomes(player)) {
            // Integer.MAX_VALUE is the marker for unlimited. canSetAnotherHome and
            // getRemainingHomes test for it explicitly.
            return Integer.MAX_VALUE;
        }

        // Check for specific home limit permissions
        Map<String, Integer> homeLimits = new HashMap<>();

        // Get permission-based limits from config
        Set<String> limitKeys = configManager.getKeys("settings.home-limits", false);
        for (String key : limitKeys) {
            // Strips the section path if a key carries it. A bare child key is used unchanged as
            // the node.
            String permission = key.replace("settings.home-limits.", "");
            // A missing value counts as 0, which never beats the default.
            int limit = configManager.getInt("settings.home-limits." + key, 0);
            homeLimits.put(permission, limit);
        }

        // Find the highest limit the player has permission for
        int maxLimit = configManager.getDefaultMaxHomes();

        // The highest limit among granted nodes wins, and granted limits below the default are
        // ignored. For example, with default 3 and granted nodes worth 5 and 10, the result is 10.
        for (Map.Entry<String, Integer> entry : homeLimits.entrySet()) {
            String permission = entry.getKey();
            int limit = entry.getValue();

            if (hasPermission(player, permission) && limit > maxLimit) {
                maxLimit = limit;
            }
        }

        return maxLimit;
    }

    /**
     * Check if player can set another home (doesn't exceed limit)
     */
    public boolean canSetAnotherHome(Player player, int currentHomes) {
        int maxHomes = getMaxHomes(player);
        // The count must be strictly below the limit. With a limit of 5 and 5 homes, the result is
        // false.
        return maxHomes == Integer.MAX_VALUE || currentHomes < maxHomes;
    }

    /**
     * Get remaining home slots for a player
     */
    public int getRemainingHomes(Player player, int currentHomes) {
        int maxHomes = getMaxHomes(player);
        if (maxHomes == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // The result is clamped at 0. A limit of 3 with 5 existing homes gives 0, not -2.
        return Math.max(0, maxHomes - currentHomes);
    }

    /**
     * Check if player has a specific home limit permission
     */
    public boolean hasHomeLimitPermission(Player player, int limit) {
        // This builds a node such as "homesweethome.homes.10".
        return hasPermission(player, BASE_PERMISSION + ".homes." + limit);
    }

    // ====================================================================
    // PERMISSION CACHE MANAGEMENT
    // ====================================================================

    /**
     * Clear permission cache for a specific player
     */
    public void clearPermissionCache(Player player) {
        // Both caches must be cleared together, since the home limit is derived from cached
        // permission results.
        String playerUUID = player.getUniqueId().toString();

        // Remove all cache entries for this player
        permissionCache.entrySet().removeIf(entry ->
            entry.getKey().startsWith(playerUUID + ":"));
        // The limit cache is keyed by the bare UUID string, without the ":" suffix.
        homeLimitCache.remove(playerUUID);
    }

    /**
     * Clear all permission caches
     */
    public void clearAllCaches() {
        permissionCache.clear();
        homeLimitCache.clear();
    }

    /**
     * Register all permission nodes with Bukkit
     */
    public void registerPermissions() {
        // Basic permissions
        registerPermission(HOME_USE, "Use home commands", PermissionDefault.TRUE);
        registerPermission(SETHOME, "Set home locations", PermissionDefault.TRUE);
        registerPermission(DELHOME, "Delete home locations", PermissionDefault.TRUE);
        registerPermission(BED, "Teleport to bed/spawn", PermissionDefault.TRUE);
        registerPermission(GUI, "Use home GUI", PermissionDefault.TRUE);
        registerPermission(UNLIMITED, "Unlimited homes", PermissionDefault.FALSE);

        // Home limit permissions (common values)
        registerPermission(BASE_PERMISSION + ".homes.5", "Up to 5 homes", PermissionDefault.FALSE);
        // These nodes raise a player's limit only if settings.home-limits lists them as keys,
        // because calculateMaxHomes reads limits from config alone.
        registerPermission(BASE_PERMISSION + ".homes.10", "Up to 10 homes", PermissionDefault.FALSE);
        registerPermission(BASE_PERMISSION + ".homes.25", "Up to 25 homes", PermissionDefault.FALSE);
        registerPermission(BASE_PERMISSION + ".homes.50", "Up to 50 homes", PermissionDefault.FALSE);

        // Admin permissions
        registerPermission(ADMIN_BASE, "Administrative access", PermissionDefault.OP);
        // The admin child nodes are registered without children. Each one is checked on its own
        // and is not implied by ADMIN_BASE here.
        registerPermission(ADMIN_TP, "Teleport to other homes", PermissionDefault.OP);
        registerPermission(ADMIN_DELETE, "Delete other homes", PermissionDefault.OP);
        registerPermission(ADMIN_LIST, "List other homes", PermissionDefault.OP);
        registerPermission(ADMIN_RELOAD, "Reload plugin", PermissionDefault.OP);
        registerPermission(ADMIN_INFO, "View player info", PermissionDefault.OP);
        registerPermission(ADMIN_STATS, "View plugin stats", PermissionDefault.OP);
        registerPermission(ADMIN_SETHOME, "Set homes for others", PermissionDefault.OP);

        // Bypass permissions
        registerPermission(BYPASS_COOLDOWN, "Bypass teleport cooldowns", PermissionDefault.OP);
        registerPermission(BYPASS_DELAY, "Bypass teleport delays", PermissionDefault.OP);
        registerPermission(BYPASS_COST, "Bypass economy costs", PermissionDefault.OP);
        registerPermission(BYPASS_WORLD, "Bypass world restrictions", PermissionDefault.OP);

        // Economy permissions
        registerPermission(ECONOMY_FREE, "Free teleportation", PermissionDefault.FALSE);

        plugin.getLogger().info("Registered " + getRegisteredPermissionCount() + " permissions");
    }

    /**
     * Register a permission with Bukkit
     */
    private void registerPermission(String name, String description, PermissionDefault defaultValue) {
        // Bukkit's addPermission throws IllegalArgumentException for a name that is already
        // defined. Skipping existing names lets this run repeatedly and leaves earlier definitions
        // in place.
        if (plugin.getServer().getPluginManager().getPermission(name) == null) {
            Permission permission = new Permission(name, description, defaultValue);
            plugin.getServer().getPluginManager().addPermission(permission);
        }
    }

    /**
     * Get the number of registered permissions
     */
    private int getRegisteredPermissionCount() {
        int count = 0;
        for (Permission permission : plugin.getServer().getPluginManager().getPermissions()) {
            // Every node starting with "homesweethome" is counted, including nodes defined outside
            // this class.
            if (permission.getName().startsWith(BASE_PERMISSION)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get permission statistics
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("cachedPermissions", permissionCache.size());
        stats.put("cachedHomeLimits", homeLimitCache.size());
        stats.put("registeredPermissions", getRegisteredPermissionCount());
        return stats;
    }

    /**
     * Cleanup resources
     */
    public void shutdown() {
        // Only the caches are cleared. Registered permissions stay with the plugin manager.
        clearAllCaches();
        plugin.getLogger().info("PermissionManager shutdown complete.");
    }
}
