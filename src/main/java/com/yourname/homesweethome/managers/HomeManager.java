package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.data.Home;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Manages all home-related operations including CRUD operations, caching, and player data
 */
public class HomeManager {

    private final HomeSweetHome plugin;
    private final DatabaseManager databaseManager;
    private final ConfigManager configManager;
    private final MessageManager messageManager;

    // Caches
    private final Map<UUID, Map<String, Home>> playerHomes;
    private final Map<UUID, PlayerHomeStats> playerStats;
    private final Map<String, Home> recentHomesCache;
    /**
     * Upper bound for recentHomesCache. When the 101st entry is inserted, the least recently
     * accessed entry is evicted.
     */
    private final int maxCacheSize = 100;

    public HomeManager(HomeSweetHome plugin, DatabaseManager databaseManager,
                      ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.configManager = configManager;
        this.messageManager = messageManager;

        // Initialize caches
        this.playerHomes = new ConcurrentHashMap<>();
        this.playerStats = new ConcurrentHashMap<>();
        // The third argument, true, makes this map ordered by access, so gets also count as use. A
        // capacity of maxCacheSize + 1 fits the extra entry that exists briefly before eviction.
        // Keys have the form "<uuid>:<lowercased name>".
        this.recentHomesCache = new LinkedHashMap<String, Home>(maxCacheSize + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Home> eldest) {
                // This runs after every put. Once the map reaches 101 entries the eldest is
                // dropped, so it holds at most 100.
                return size() > maxCacheSize;
            }
        };
    }

    /**
     * Initialize the home manager
     */
    public boolean initialize() {
        // Failures are reported through the return value rather than thrown, so the caller decides
        // whether startup continues.
        try {
            plugin.getLogger().info("Initializing home manager...");

            // Pre-load data if needed
            if (configManager.getBoolean("settings.advanced.preload-all-homes", false)) {
                // preloadAllHomes only logs. Homes are still loaded per player on the first
                // lookup.
                preloadAllHomes();
            }

            plugin.getLogger().info("Home manager initialized successfully!");
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize HomeManager: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Homes are not pre-loaded; they are loaded lazily per player
     */
    private void preloadAllHomes() {
        plugin.getLogger().info("Using lazy loading for player homes");
    }

    // ====================================================================
    // CORE HOME CRUD OPERATIONS
    // ====================================================================

    /**
     * Get all homes for a player
     */
    public CompletableFuture<Map<String, Home>> getPlayerHomes(UUID playerUUID) {
        // Check cache first
        if (playerHomes.containsKey(playerUUID)) {
            // A cache hit returns a new map, so callers may add or remove keys freely. The Home
            // objects inside are the same instances that the cache holds.
            return CompletableFuture.completedFuture(new HashMap<>(playerHomes.get(playerUUID)));
        }

        // Load from database
        return databaseManager.loadPlayerHomes(playerUUID).thenApply(homes -> {
            // Cache the result, unless a load that overlapped cached it first, in a map that saves
            // on pool threads may change
            playerHomes.putIfAbsent(playerUUID, new ConcurrentHashMap<>(homes));
            // Stats are recomputed here only on a cache miss. Later cache hits leave the stored
            // stats as they were.
            updatePlayerStats(playerUUID, homes);
            return new HashMap<>(homes);
        });
    }

    /**
     * Get all homes for a player (synchronous)
     */
    public Map<String, Home> getPlayerHomesSync(UUID playerUUID) {
        try {
            // This blocks the calling thread until the load completes. Any failure, including
            // interruption, yields an empty map, which callers cannot tell apart from a player
            // with no homes.
            return getPlayerHomes(playerUUID).get();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to get homes for player " + playerUUID + ": " + e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * Get a specific home by name
     */
    public CompletableFuture<Home> getPlayerHome(UUID playerUUID, String homeName) {
        // Homes are stored under lowercased keys, so the lookup is case-insensitive. A missing
        // home completes with null.
        return getPlayerHomes(playerUUID).thenApply(homes ->
            homes.get(homeName.toLowerCase()));
    }

    /**
     * Set a home for a player
     */
    public CompletableFuture<Boolean> setHome(Player player, String homeName, Location location,
                                            String description, String category) {
        UUID playerUUID = player.getUniqueId();
        // "Base" and "base" name the same home, and it is stored trimmed, as validation checks it.
        // Validation below still checks the spelling as given.
        String normalizedName = homeName.trim().toLowerCase();

        // homes is a copy from getPlayerHomes. The saved home is put into the cached map after a
        // successful save.
        return getPlayerHomes(playerUUID).thenCompose(homes -> {
            // Validate home name
            if (!isValidHomeName(homeName)) {
                // An invalid name is rejected only after the homes are loaded, so a cache miss
                // still reads the database.
                return CompletableFuture.completedFuture(false);
            }

            // Check if this is an update or new home
            boolean isUpdate = homes.containsKey(normalizedName);

            // Check home limits (only for new homes)
            if (!isUpdate && !canSetAnotherHome(player, homes.size())) {
                // The limit applies only to new names. Overwriting an existing home is allowed
                // even when the player is at the limit.
                return CompletableFuture.completedFuture(false);
            }

            // Check location safety
            if (configManager.shouldUseSafeTeleport() && !isSafeLocation(location)) {
                // The location is checked only when safe teleport is enabled in config.
                return CompletableFuture.completedFuture(false);
            }

            // Create or update home
            Home home = new Home(playerUUID, normalizedName, location, description, category);

            // The cache, recent cache and stats change only when the database reports success. A
            // false result leaves them untouched.
            return databaseManager.savePlayerHome(home).thenApply(success -> {
                if (success) {
                    // Update cache: the cached map itself, so saves that overlap keep each other's homes
                    homes.put(normalizedName, home);
                    Map<String, Home> cached = playerHomes.merge(playerUUID, homes, (current, copy) -> {
                        current.put(normalizedName, home);
                        return current;
                    });
                    // This key format is what clearPlayerCache matches by UUID prefix.
                    recentHomesCache.put(playerUUID + ":" + normalizedName, home);

                    // Update stats
                    updatePlayerStats(playerUUID, cached);

                    // Log action
                    if (configManager.getBoolean("debug.log-home-changes", false)) {
                        plugin.getLogger().info("Player " + player.getName() +
                                              (isUpdate ? " updated" : " created") + " home: " + homeName);
                    }
                }
                return success;
            });
        });
    }

    /**
     * Delete a home
     */
    public CompletableFuture<Boolean> deleteHome(UUID playerUUID, String homeName) {
        String normalizedName = homeName.toLowerCase();

        return getPlayerHomes(playerUUID).thenCompose(homes -> {
            // A name absent from the loaded homes returns false without touching the database.
            if (!homes.containsKey(normalizedName)) {
                return CompletableFuture.completedFuture(false);
            }

            return databaseManager.deletePlayerHome(playerUUID, normalizedName).thenApply(success -> {
                if (success) {
                    // Update cache: the cached map itself, as setHome does
                    homes.remove(normalizedName);
                    Map<String, Home> cached = playerHomes.merge(playerUUID, homes, (current, copy) -> {
                        current.remove(normalizedName);
                        return current;
                    });
                    // The key has the same "<uuid>:<name>" form that setHome uses.
                    recentHomesCache.remove(playerUUID + ":" + normalizedName);

                    // Update stats
                    updatePlayerStats(playerUUID, cached);

                    if (configManager.getBoolean("debug.log-home-changes", false)) {
                        plugin.getLogger().info("Deleted home '" + homeName + "' for player " + playerUUID);
                    }
                }
                return success;
            });
        });
    }

    // ====================================================================
    // HOME LIMITS AND PERMISSIONS
    // ====================================================================

    /**
     * Check if player can set another home
     */
    public boolean canSetAnotherHome(Player player, int currentHomes) {
        // The limit check in PermissionManager is cached per player until that cache is cleared.
        PermissionManager permissionManager = plugin.getPermissionManager();
        return permissionManager.canSetAnotherHome(player, currentHomes);
    }

    /**
     * Get number of homes for a player
     */
    public CompletableFuture<Integer> getPlayerHomeCount(UUID playerUUID) {
        return getPlayerHomes(playerUUID).thenApply(Map::size);
    }

    /**
     * Get number of homes for a player (synchronous)
     */
    public int getPlayerHomeCountSync(UUID playerUUID) {
        try {
            return getPlayerHomeCount(playerUUID).get();
        } catch (Exception e) {
            // Any failure counts as zero homes.
            return 0;
        }
    }

    /**
     * Check if player has a home with the given name
     */
    public CompletableFuture<Boolean> hasHome(UUID playerUUID, String homeName) {
        // True only when a home exists under the lowercased name.
        return getPlayerHome(playerUUID, homeName).thenApply(Objects::nonNull);
    }

    // ====================================================================
    // HOME SEARCHING AND FILTERING
    // ====================================================================

    /**
     * Get all home names for a player
     */
    public CompletableFuture<List<String>> getPlayerHomeNames(UUID playerUUID) {
        // Names come back lowercased and in natural String order.
        return getPlayerHomes(playerUUID).thenApply(homes ->
            homes.keySet().stream().sorted().collect(Collectors.toList()));
    }

    /**
     * Get homes grouped by category
     */
    public CompletableFuture<Map<String, List<Home>>> getPlayerHomesByCategory(UUID playerUUID) {
        return getPlayerHomes(playerUUID).thenApply(homes -> {
            // groupingBy throws NullPointerException if any home's category is null, and the
            // returned future then completes exceptionally.
            return homes.values().stream()
                .collect(Collectors.groupingBy(Home::getCategory));
        });
    }

    /**
     * Get favorite homes for a player
     */
    public CompletableFuture<List<Home>> getFavoriteHomes(UUID playerUUID) {
        return getPlayerHomes(playerUUID).thenApply(homes ->
            homes.values().stream()
                .filter(Home::isFavorite)
                .sorted(Comparator.comparing(Home::getName))
                .collect(Collectors.toList()));
    }

    /**
     * Get public homes from the cache
     */
    public List<Home> getPublicHomes() {
        // Only players whose homes are currently cached are included. The returned Home instances
        // are shared with the cache.
        List<Home> publicHomes = new ArrayList<>();

        for (Map<String, Home> homes : playerHomes.values()) {
            for (Home home : homes.values()) {
                if (home.isPublic()) {
                    publicHomes.add(home);
                }
            }
        }

        return publicHomes;
    }

    /**
     * Search homes by name or description pattern
     */
    public CompletableFuture<List<Home>> searchPlayerHomes(UUID playerUUID, String pattern) {
        return getPlayerHomes(playerUUID).thenApply(homes -> {
            // The match is a case-insensitive substring on the name or the description. An empty
            // pattern matches every home.
            String searchPattern = pattern.toLowerCase();
            return homes.values().stream()
                .filter(home -> home.getName().toLowerCase().contains(searchPattern) ||
                              (home.getDescription() != null &&
                               home.getDescription().toLowerCase().contains(searchPattern)))
                .sorted(Comparator.comparing(Home::getName))
                .collect(Collectors.toList());
        });
    }

    /**
     * Get recent homes for a player
     */
    public CompletableFuture<List<Home>> getRecentHomes(UUID playerUUID, int limit) {
        // Most recently used homes come first. A negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return getPlayerHomes(playerUUID).thenApply(homes ->
            homes.values().stream()
                .sorted(Comparator.comparingLong(Home::getLastUsed).reversed())
                .limit(limit)
                .collect(Collectors.toList()));
    }

    // ====================================================================
    // HOME USAGE TRACKING
    // ====================================================================

    /**
     * Update last used timestamp for a home
     */
    public CompletableFuture<Void> updateHomeUsage(UUID playerUUID, String homeName) {
        return getPlayerHome(playerUUID, homeName).thenCompose(home -> {
            if (home != null) {
                // The timestamp is set on the Home instance held in the cache before the save
                // starts. The cached value therefore changes whether or not the save succeeds.
                home.updateLastUsed();
                return databaseManager.savePlayerHome(home).thenRun(() -> {
                    // Update cache, if it still holds the player's homes
                    playerHomes.computeIfPresent(playerUUID, (k, homes) -> {
                        homes.put(homeName.toLowerCase(), home);
                        return homes;
                    });
                });
            }
            // An unknown home completes normally with null and nothing is saved.
            return CompletableFuture.completedFuture(null);
        });
    }

    // ====================================================================
    // VALIDATION AND UTILITY
    // ====================================================================

    /**
     * Validate home name
     */
    public boolean isValidHomeName(String name) {
        // Null and whitespace-only names are rejected before any config lookup.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }

        // Get length limits from config
        int minLength = configManager.getInt("settings.advanced.min-home-name-length", 1);
        // The defaults are 1 and 16 when the keys are missing. Both bounds are inclusive and apply
        // to the trimmed name.
        int maxLength = configManager.getInt("settings.advanced.max-home-name-length", 16);

        // Surrounding whitespace is ignored for the length and character checks. For example,
        // "my_home-2" passes, while "my home" fails at the regex.
        String trimmed = name.trim();
        if (trimmed.length() < minLength || trimmed.length() > maxLength) {
            return false;
        }

        // Check for invalid characters
        return trimmed.matches("^[a-zA-Z0-9_-]+$");
    }

    /**
     * Check if location is safe for teleportation
     */
    public boolean isSafeLocation(Location location) {
        // Only world presence and Y range are checked. The blocks at the location are not
        // inspected.
        if (location == null || location.getWorld() == null) {
            return false;
        }

        // Basic safety checks
        if (location.getY() < location.getWorld().getMinHeight() ||
            location.getY() > location.getWorld().getMaxHeight()) {
            // A Y exactly equal to the min or max height passes.
            return false;
        }

        return true;
    }

    /**
     * Update player home statistics
     */
    private void updatePlayerStats(UUID playerUUID, Map<String, Home> homes) {
        // The stats object is created on first use and then updated in place.
        PlayerHomeStats stats = playerStats.computeIfAbsent(playerUUID, k -> new PlayerHomeStats());

        stats.totalHomes = homes.size();
        stats.lastUpdated = System.currentTimeMillis();

        // Calculate additional stats
        stats.totalTeleports = homes.values().stream()
            .mapToInt(Home::getTeleportCount)
            .sum();

        // Stream.count returns a long, which is narrowed to int.
        stats.favoriteHomes = (int) homes.values().stream()
            .filter(Home::isFavorite)
            .count();

        stats.publicHomes = (int) homes.values().stream()
            .filter(Home::isPublic)
            .count();
    }

    /**
     * Get player home statistics
     */
    public PlayerHomeStats getPlayerStats(UUID playerUUID) {
        // Returns null for a player whose stats were never computed or have been cleared.
        return playerStats.get(playerUUID);
    }

    /**
     * Get default home name
     */
    public String getDefaultHomeName() {
        return "home";
    }

    // ====================================================================
    // CACHE MANAGEMENT
    // ====================================================================

    /**
     * Save all cached data to database
     */
    public void saveAllData() {
        plugin.getLogger().info("Saving all home data...");

        int savedHomes = 0;
        for (Map.Entry<UUID, Map<String, Home>> entry : playerHomes.entrySet()) {
            for (Home home : entry.getValue().values()) {
                try {
                    // Homes are saved one at a time, waiting on each save. A failed save is logged
                    // and skipped, so the final count includes only successes.
                    databaseManager.savePlayerHome(home).get();
                    savedHomes++;
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to save home " + home.getName() +
                                              " for player " + entry.getKey());
                }
            }
        }

        plugin.getLogger().info("Saved " + savedHomes + " homes to database");
    }

    /**
     * Clear player data from cache
     */
    public void clearPlayerCache(UUID playerUUID) {
        playerHomes.remove(playerUUID);
        playerStats.remove(playerUUID);
        // Matches keys by UUID prefix, since recent-cache keys have the form "<uuid>:<name>".
        recentHomesCache.entrySet().removeIf(entry -> entry.getKey().startsWith(playerUUID.toString()));
    }

    /**
     * Get total number of cached homes across all players
     */
    public int getTotalHomes() {
        return playerHomes.values().stream()
            .mapToInt(Map::size)
            .sum();
    }

    /**
     * Get total number of cached players
     */
    public int getTotalPlayers() {
        return playerHomes.size();
    }

    // ====================================================================
    // STATISTICS AND ANALYTICS
    // ====================================================================

    /**
     * Get comprehensive statistics
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();

        stats.put("cachedPlayers", playerHomes.size());
        stats.put("totalCachedHomes", getTotalHomes());
        stats.put("recentCacheSize", recentHomesCache.size());
        stats.put("playerStatsCount", playerStats.size());

        // Memory usage estimation
        long estimatedMemory = playerHomes.size() * 1000; // Rough estimate
        // The estimate is a flat 1000 bytes per cached player; for example, 50 players reports
        // "50000 bytes".
        stats.put("estimatedMemoryUsage", estimatedMemory + " bytes");

        return stats;
    }

    // ====================================================================
    // CLEANUP
    // ====================================================================

    /**
     * Shutdown home manager
     */
    public void shutdown() {
        // Saving happens before the clears, while the homes are still in memory.
        saveAllData();
        playerHomes.clear();
        playerStats.clear();
        recentHomesCache.clear();

        plugin.getLogger().info("HomeManager shutdown complete.");
    }

    // ====================================================================
    // INNER CLASSES
    // ====================================================================

    /**
     * Player home statistics class
     */
    public static class PlayerHomeStats {
        /**
         * These fields are public and mutable. Within this class they are written only by
         * updatePlayerStats.
         */
        public int totalHomes = 0;
        public int totalTeleports = 0;
        public int favoriteHomes = 0;
        public int publicHomes = 0;
        public long lastUpdated = System.currentTimeMillis();

        /**
         * The map holds boxed copies of the current field values and does not follow later
         * updates.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("totalHomes", totalHomes);
            map.put("totalTeleports", totalTeleports);
            map.put("favoriteHomes", favoriteHomes);
            map.put("publicHomes", publicHomes);
            map.put("lastUpdated", lastUpdated);
            return map;
        }
    }
}
