package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.data.Home;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * DatabaseManager - Handles all data persistence operations
 * Supports both SQLite and YAML storage with automatic backups and async operations
 */
public class DatabaseManager {
    
    private final HomeSweetHome plugin;
    private final ConfigManager configManager;
    
    // Storage type and configuration
    private String storageType;
    /**
     * Decides whether the public load, save and delete calls run on the common pool or on the
     * caller's thread.
     */
    private boolean useAsyncOperations;
    
    // YAML storage components
    private File dataFolder;
    private File playersFolder;
    private Map<UUID, FileConfiguration> playerConfigs;
    
    // SQLite storage components
    private Connection sqliteConnection;
    private String databasePath;
    
    // Backup system
    private File backupFolder;
    private BukkitRunnable backupTask;
    
    // Performance monitoring
    private final Map<String, Long> operationTimes;
    
    /**
     * DatabaseManager constructor
     * @param plugin Main plugin instance
     * @param configManager Configuration manager instance
     */
    public DatabaseManager(HomeSweetHome plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        // Concurrent maps because the async futures read and write these from pool threads. They
        // reject null keys and values.
        this.playerConfigs = new ConcurrentHashMap<>();
        this.operationTimes = new ConcurrentHashMap<>();
    }
    
    /**
     * Initialize the database manager
     * Called during plugin startup
     * @return true if initialization successful
     */
    public boolean initialize() {
        try {
            plugin.getLogger().info("Initializing database manager...");
            
            // Load configuration
            loadConfiguration();
            
            // Create necessary directories
            setupDirectories();
            
            // Initialize storage based on type
            if ("sqlite".equalsIgnoreCase(storageType)) {
                if (!initializeSQLite()) {
                    plugin.getLogger().warning("Failed to initialize SQLite, falling back to YAML");
                    storageType = "yaml";
                }
            }
            
            // This is a separate if, not an else, so when SQLite setup fails and storageType has
            // just been switched to "yaml", YAML storage is still initialized.
            if ("yaml".equalsIgnoreCase(storageType)) {
                initializeYAML();
            }
            
            // Setup backup system
            setupBackupSystem();
            
            plugin.getLogger().info("Database manager initialized successfully!");
            // storageType must be non-null here. A null from configuration throws, and initialize
            // then returns false.
            plugin.getLogger().info("Storage type: " + storageType.toUpperCase());
            plugin.getLogger().info("Async operations: " + (useAsyncOperations ? "Enabled" : "Disabled"));
            
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize DatabaseManager: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Load database configuration settings
     */
    private void loadConfiguration() {
        this.storageType = configManager.getStorageType();
        this.useAsyncOperations = configManager.getBoolean("settings.advanced.async-database-operations", true);
    }
    
    /**
     * Setup necessary directories
     */
    private void setupDirectories() {
        // Main data directory
        this.dataFolder = new File(plugin.getDataFolder(), "data");
        this.playersFolder = new File(dataFolder, "players");
        this.backupFolder = new File(plugin.getDataFolder(), "backups");
        
        // Create directories if they don't exist
        if (!dataFolder.exists()) {
            // mkdirs also creates missing parents. The data folder has to exist before
            // initializeSQLite runs, because homes.db is opened inside it.
            dataFolder.mkdirs();
        }
        
        if (!playersFolder.exists()) {
            playersFolder.mkdirs();
        }
        
        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }
    }
    
    /**
     * Initialize SQLite database
     * @return true if SQLite initialized successfully
     */
    private boolean initializeSQLite() {
        try {
            // Database file path
            this.databasePath = new File(dataFolder, "homes.db").getAbsolutePath();
            String url = "jdbc:sqlite:" + databasePath;
            
            // Load SQLite driver
            Class.forName("org.sqlite.JDBC");
            
            // Create connection
            this.sqliteConnection = DriverManager.getConnection(url);
            
            // Commit transactions manually
            this.sqliteConnection.setAutoCommit(false);
            
            // Create tables
            createSQLiteTables();
            
            // Test connection
            if (!testSQLiteConnection()) {
                throw new SQLException("Failed to test SQLite connection");
            }
            
            plugin.getLogger().info("SQLite database initialized at: " + databasePath);
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize SQLite database: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Create SQLite tables if they don't exist
     */
    private void createSQLiteTables() throws SQLException {
        // Homes table
        String createHomesTable = 
            "CREATE TABLE IF NOT EXISTS homes (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "player_uuid TEXT NOT NULL, " +
            "home_name TEXT NOT NULL, " +
            "world_name TEXT NOT NULL, " +
            "x REAL NOT NULL, " +
            "y REAL NOT NULL, " +
            "z REAL NOT NULL, " +
            "yaw REAL DEFAULT 0, " +
            "pitch REAL DEFAULT 0, " +
            "created_at INTEGER NOT NULL, " +
            "last_used INTEGER NOT NULL, " +
            "description TEXT DEFAULT '', " +
            "category TEXT DEFAULT 'other', " +
            "is_public INTEGER DEFAULT 0, " +
            "is_favorite INTEGER DEFAULT 0, " +
            "teleport_count INTEGER DEFAULT 0, " +
            "shared_with TEXT DEFAULT '', " +
            "custom_data TEXT DEFAULT '{}', " +
            "UNIQUE(player_uuid, home_name)" +
            ")";
        
        // Players table (for metadata)
        String createPlayersTable = 
            "CREATE TABLE IF NOT EXISTS player_stats (" +
            "player_uuid TEXT PRIMARY KEY, " +
            "total_homes INTEGER DEFAULT 0, " +
            "total_teleports INTEGER DEFAULT 0, " +
            "homes_created INTEGER DEFAULT 0, " +
            "last_teleport INTEGER DEFAULT 0, " +
            "created_at INTEGER NOT NULL, " +
            "updated_at INTEGER NOT NULL" +
            ")";
        
        // Backup table
        String createBackupTable = 
            "CREATE TABLE IF NOT EXISTS backups (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "backup_name TEXT NOT NULL UNIQUE, " +
            "created_at INTEGER NOT NULL, " +
            "file_path TEXT NOT NULL, " +
            "backup_size INTEGER DEFAULT 0" +
            ")";
        
        // Execute table creation
        try (Statement stmt = sqliteConnection.createStatement()) {
            // All three tables are created in one transaction and become visible together at the
            // commit.
            stmt.execute(createHomesTable);
            stmt.execute(createPlayersTable);
            stmt.execute(createBackupTable);
            
            // Commit table creation
            sqliteConnection.commit();
        }
        
        // Create indexes for better performance
        createSQLiteIndexes();
    }
    
    /**
     * Create indexes for SQLite tables
     */
    private void createSQLiteIndexes() throws SQLException {
        String[] indexes = {
            "CREATE INDEX IF NOT EXISTS idx_homes_player ON homes(player_uuid)",
            "CREATE INDEX IF NOT EXISTS idx_homes_name ON homes(player_uuid, home_name)",
            "CREATE INDEX IF NOT EXISTS idx_homes_world ON homes(world_name)",
            "CREATE INDEX IF NOT EXISTS idx_homes_public ON homes(is_public)",
            "CREATE INDEX IF NOT EXISTS idx_homes_category ON homes(category)",
            "CREATE INDEX IF NOT EXISTS idx_stats_player ON player_stats(player_uuid)"
        };
        
        try (Statement stmt = sqliteConnection.createStatement()) {
            for (String index : indexes) {
                stmt.execute(index);
            }
            sqliteConnection.commit();
        }
    }
    
    /**
     * Test SQLite connection
     * @return true if connection is working
     */
    private boolean testSQLiteConnection() {
        try (Statement stmt = sqliteConnection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM homes")) {
            // COUNT(*) always yields exactly one row, so this is true whenever the query runs. A
            // missing table or broken connection surfaces as SQLException and returns false, which
            // triggers the YAML fallback.
            return rs.next();
        } catch (SQLException e) {
            return false;
        }
    }
    
    /**
     * Initialize YAML storage system
     */
    private void initializeYAML() {
        // YAML storage doesn't need special initialization
        // Individual player files will be created as needed
        plugin.getLogger().info("YAML storage initialized");
        plugin.getLogger().info("Player data folder: " + playersFolder.getAbsolutePath());
    }
    
    /**
     * Setup backup system
     */
    private void setupBackupSystem() {
        // A value of zero or less disables scheduled backups entirely.
        int backupInterval = configManager.getBackupInterval();
        
        if (backupInterval > 0) {
            // Calculate ticks (20 ticks = 1 second, 1200 ticks = 1 minute)
            long intervalTicks = backupInterval * 60 * 60 * 20L;
            
            backupTask = new BukkitRunnable() {
                @Override
                public void run() {
                    performBackup();
                }
            };
            
            // The first backup runs one full interval after startup, not immediately. It runs off
            // the main server thread.
            backupTask.runTaskTimerAsynchronously(plugin, intervalTicks, intervalTicks);
            plugin.getLogger().info("Backup system enabled (interval: " + backupInterval + " hours)");
        }
    }
    
    /**
     * Load all homes for a player
     * @param playerUUID Player's UUID
     * @return CompletableFuture with loaded homes
     */
    public CompletableFuture<Map<String, Home>> loadPlayerHomes(UUID playerUUID) {
        if (useAsyncOperations) {
            // supplyAsync with no executor runs on the common ForkJoinPool. In the synchronous
            // branch the work runs on the caller's thread before the future is returned.
            return CompletableFuture.supplyAsync(() -> loadPlayerHomesSync(playerUUID));
        } else {
            return CompletableFuture.completedFuture(loadPlayerHomesSync(playerUUID));
        }
    }
    
    /**
     * Synchronously load player homes
     * @param playerUUID Player's UUID
     * @return Map of homes
     */
    private Map<String, Home> loadPlayerHomesSync(UUID playerUUID) {
        // Storage errors are caught here, so a failed load reaches the caller as an empty map, not
        // as a failed future.
        long startTime = System.currentTimeMillis();
        Map<String, Home> homes = new HashMap<>();
        
        try {
            // Any storage type other than "sqlite" routes to the YAML branch, here and in save,
            // delete and backup.
            if ("sqlite".equalsIgnoreCase(storageType)) {
                homes = loadPlayerHomesFromSQLite(playerUUID);
            } else {
                homes = loadPlayerHomesFromYAML(playerUUID);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load homes for player " + playerUUID + ": " + e.getMessage());
            if (plugin.getServer().getPlayer(playerUUID) != null) {
                plugin.getMessageManager().sendMessage(
                    plugin.getServer().getPlayer(playerUUID), 
                    "error.database-error"
                );
            }
        }
        
        // Record operation time
        long duration = System.currentTimeMillis() - startTime;
        // Only the latest duration per operation is kept; each call overwrites the previous one.
        operationTimes.put("loadPlayerHomes", duration);
        
        if (configManager.getBoolean("debug.log-database-operations", false)) {
            plugin.getLogger().info("Loaded " + homes.size() + " homes for player " + playerUUID + " in " + duration + "ms");
        }
        
        return homes;
    }
    
    /**
     * Load player homes from SQLite database
     * @param playerUUID Player's UUID
     * @return Map of homes
     */
    private Map<String, Home> loadPlayerHomesFromSQLite(UUID playerUUID) throws SQLException {
        Map<String, Home> homes = new HashMap<>();
        
        String query = "SELECT * FROM homes WHERE player_uuid = ?";
        try (PreparedStatement stmt = sqliteConnection.prepareStatement(query)) {
            stmt.setString(1, playerUUID.toString());
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Home home = createHomeFromResultSet(rs);
                    // Keyed by home name. UNIQUE(player_uuid, home_name) guarantees at most one
                    // row per name for a player.
                    homes.put(home.getName(), home);
                }
            }
        }
        
        return homes;
    }
    
    /**
     * Load player homes from YAML file
     * @param playerUUID Player's UUID
     * @return Map of homes
     */
    private Map<String, Home> loadPlayerHomesFromYAML(UUID playerUUID) {
        Map<String, Home> homes = new HashMap<>();
        
        File playerFile = new File(playersFolder, playerUUID.toString() + ".yml");
        
        if (!playerFile.exists()) {
            // Nothing is cached in this case, so a later save starts from an empty configuration.
            return homes; // No homes file means no homes
        }
        
        FileConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);
        // Caching the loaded file lets a later save or delete change this configuration instead of
        // rebuilding the file from scratch. One already cached, that a save may be changing, stays.
        playerConfigs.putIfAbsent(playerUUID, playerConfig);
        
        // Load homes from configuration
        if (playerConfig.contains("homes")) {
            for (String homeName : playerConfig.getConfigurationSection("homes").getKeys(false)) {
                try {
                    Map<String, Object> homeData = playerConfig.getConfigurationSection("homes." + homeName).getValues(true);
                    // The file stores owner and name only as the file name and the section key, so
                    // both are put back before building the Home.
                    homeData.put("playerUUID", playerUUID.toString());
                    homeData.put("name", homeName);
                    
                    Home home = new Home(homeData);
                    homes.put(homeName, home);
                    
                } catch (Exception e) {
                    // A malformed home is skipped and the remaining homes still load.
                    plugin.getLogger().warning("Failed to load home '" + homeName + "' for player " + playerUUID + ": " + e.getMessage());
                }
            }
        }
        
        return homes;
    }
    
    /**
     * Save a player's home
     * @param home Home to save
     * @return CompletableFuture with save result
     */
    public CompletableFuture<Boolean> savePlayerHome(Home home) {
        if (useAsyncOperations) {
            return CompletableFuture.supplyAsync(() -> savePlayerHomeSync(home));
        } else {
            return CompletableFuture.completedFuture(savePlayerHomeSync(home));
        }
    }
    
    /**
     * Synchronously save player home
     * @param home Home to save
     * @return true if save successful
     */
    private boolean savePlayerHomeSync(Home home) {
        long startTime = System.currentTimeMillis();
        boolean success = false;
        
        try {
            if ("sqlite".equalsIgnoreCase(storageType)) {
                success = savePlayerHomeToSQLite(home);
            } else {
                success = savePlayerHomeToYAML(home);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save home '" + home.getName() + "' for player " + home.getPlayerUUID() + ": " + e.getMessage());
        }
        
        // Record operation time
        long duration = System.currentTimeMillis() - startTime;
        operationTimes.put("savePlayerHome", duration);
        
        if (configManager.getBoolean("debug.log-database-operations", false)) {
            plugin.getLogger().info("Saved home '" + home.getName() + "' in " + duration + "ms");
        }
        
        return success;
    }
    
    /**
     * Save home to SQLite database
     * @param home Home to save
     * @return true if save successful
     */
    private boolean savePlayerHomeToSQLite(Home home) throws SQLException {
        // With UNIQUE(player_uuid, home_name), REPLACE deletes any existing row for the same owner
        // and name and inserts a new one. Saving "base" twice therefore leaves one row with a new
        // id.
        String insertQuery = 
            "INSERT OR REPLACE INTO homes " +
            "(player_uuid, home_name, world_name, x, y, z, yaw, pitch, created_at, last_used, " +
            "description, category, is_public, is_favorite, teleport_count, shared_with, custom_data) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement stmt = sqliteConnection.prepareStatement(insertQuery)) {
            stmt.setString(1, home.getPlayerUUID().toString());
            stmt.setString(2, home.getName());
            stmt.setString(3, home.getWorldName());
            stmt.setDouble(4, home.getX());
            stmt.setDouble(5, home.getY());
            stmt.setDouble(6, home.getZ());
            stmt.setFloat(7, home.getYaw());
            stmt.setFloat(8, home.getPitch());
            stmt.setLong(9, home.getCreatedAt());
            stmt.setLong(10, home.getLastUsed());
            stmt.setString(11, home.getDescription() != null ? home.getDescription() : "");
            stmt.setString(12, home.getCategory() != null ? home.getCategory() : "other");
            stmt.setInt(13, home.isPublic() ? 1 : 0);
            stmt.setInt(14, home.isFavorite() ? 1 : 0);
            stmt.setInt(15, home.getTeleportCount());
            // Shared players are stored comma-joined. An empty set becomes "", which the reader
            // treats as no shares.
            stmt.setString(16, String.join(",", home.getSharedWith().stream().map(UUID::toString).toArray(String[]::new)));
            // custom_data is always written as "{}", and createHomeFromResultSet passes an empty
            // map, so custom data does not round-trip through SQLite.
            stmt.setString(17, "{}");
            
            int result = stmt.executeUpdate();
            // Required because auto-commit is off.
            sqliteConnection.commit();
            
            return result > 0;
        }
    }
    
    /**
     * Save home to YAML file. Synchronized with deletes, as the cached configurations are shared
     * by the pool threads.
     * @param home Home to save
     * @return true if save successful
     */
    private synchronized boolean savePlayerHomeToYAML(Home home) {
        try {
            UUID playerUUID = home.getPlayerUUID();
            File playerFile = new File(playersFolder, playerUUID.toString() + ".yml");
            
            // Use cached config or load the file, so the player's other homes stay
            FileConfiguration playerConfig = playerConfigs.computeIfAbsent(playerUUID, uuid -> YamlConfiguration.loadConfiguration(playerFile));
            
            // Set home data
            String homePath = "homes." + home.getName();
            Map<String, Object> homeData = home.serialize();
            
            // Remove non-config fields
            homeData.remove("playerUUID");
            homeData.remove("name");
            
            // Save to config
            for (Map.Entry<String, Object> entry : homeData.entrySet()) {
                // Keys are set one by one, so keys already in the file but absent from serialize()
                // stay in place.
                playerConfig.set(homePath + "." + entry.getKey(), entry.getValue());
            }
            
            // Add metadata
            playerConfig.set("metadata.lastUpdated", System.currentTimeMillis());
            playerConfig.set("metadata.version", plugin.getDescription().getVersion());
            
            // Save to file
            playerConfig.save(playerFile);
            
            return true;
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save YAML file for player " + home.getPlayerUUID() + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Delete a player's home
     * @param playerUUID Player's UUID
     * @param homeName Name of home to delete
     * @return CompletableFuture with deletion result
     */
    public CompletableFuture<Boolean> deletePlayerHome(UUID playerUUID, String homeName) {
        if (useAsyncOperations) {
            return CompletableFuture.supplyAsync(() -> deletePlayerHomeSync(playerUUID, homeName));
        } else {
            return CompletableFuture.completedFuture(deletePlayerHomeSync(playerUUID, homeName));
        }
    }
    
    /**
     * Synchronously delete player home
     * @param playerUUID Player's UUID
     * @param homeName Name of home to delete
     * @return true if deletion successful
     */
    private boolean deletePlayerHomeSync(UUID playerUUID, String homeName) {
        try {
            if ("sqlite".equalsIgnoreCase(storageType)) {
                return deletePlayerHomeFromSQLite(playerUUID, homeName);
            } else {
                return deletePlayerHomeFromYAML(playerUUID, homeName);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to delete home '" + homeName + "' for player " + playerUUID + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Delete home from SQLite database
     * @param playerUUID Player's UUID
     * @param homeName Name of home to delete
     * @return true if deletion successful
     */
    private boolean deletePlayerHomeFromSQLite(UUID playerUUID, String homeName) throws SQLException {
        String deleteQuery = "DELETE FROM homes WHERE player_uuid = ? AND home_name = ?";
        
        try (PreparedStatement stmt = sqliteConnection.prepareStatement(deleteQuery)) {
            stmt.setString(1, playerUUID.toString());
            stmt.setString(2, homeName);
            
            int result = stmt.executeUpdate();
            sqliteConnection.commit();
            
            return result > 0;
        }
    }
    
    /**
     * Delete home from YAML file
     * @param playerUUID Player's UUID
     * @param homeName Name of home to delete
     * @return true if deletion successful
     */
    private synchronized boolean deletePlayerHomeFromYAML(UUID playerUUID, String homeName) {
        try {
            File playerFile = new File(playersFolder, playerUUID.toString() + ".yml");
            
            if (!playerFile.exists()) {
                // A missing file reports false, the same as a missing home.
                return false;
            }
            
            // getOrDefault evaluates its argument first, so the file is read from disk even when a
            // cached configuration exists. The cached one is still preferred.
            FileConfiguration playerConfig = playerConfigs.getOrDefault(playerUUID, YamlConfiguration.loadConfiguration(playerFile));
            
            if (!playerConfig.contains("homes." + homeName)) {
                return false; // Home doesn't exist
            }
            
            // Remove the home
            playerConfig.set("homes." + homeName, null);
            
            // Update metadata
            playerConfig.set("metadata.lastUpdated", System.currentTimeMillis());
            
            // Save to file
            playerConfig.save(playerFile);
            
            // Update cache
            playerConfigs.put(playerUUID, playerConfig);
            
            return true;
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to delete home from YAML: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Create Home object from database result set
     * @param rs Result set from SQLite query
     * @return Home object
     */
    private Home createHomeFromResultSet(ResultSet rs) throws SQLException {
        UUID playerUUID = UUID.fromString(rs.getString("player_uuid"));
        String name = rs.getString("home_name");
        String world = rs.getString("world_name");
        double x = rs.getDouble("x");
        double y = rs.getDouble("y");
        double z = rs.getDouble("z");
        float yaw = rs.getFloat("yaw");
        float pitch = rs.getFloat("pitch");
        long createdAt = rs.getLong("created_at");
        long lastUsed = rs.getLong("last_used");
        String description = rs.getString("description");
        String category = rs.getString("category");
        // Flags are stored as 1/0, and any other stored value reads as false.
        boolean isPublic = rs.getInt("is_public") == 1;
        boolean isFavorite = rs.getInt("is_favorite") == 1;
        int teleportCount = rs.getInt("teleport_count");
        
        // Parse shared_with field
        Set<UUID> sharedWith = new HashSet<>();
        String sharedStr = rs.getString("shared_with");
        // Null or empty means no shares. Each malformed entry is dropped on its own without
        // discarding the rest.
        if (sharedStr != null && !sharedStr.isEmpty()) {
            for (String uuidStr : sharedStr.split(",")) {
                try {
                    sharedWith.add(UUID.fromString(uuidStr.trim()));
                } catch (IllegalArgumentException e) {
                    // Ignore invalid UUIDs
                }
            }
        }
        
        return new Home(playerUUID, name, world, x, y, z, yaw, pitch, createdAt, lastUsed, 
                       description, category, isPublic, isFavorite, teleportCount, sharedWith, new HashMap<>());
    }
    
    /**
     * Perform database backup
     */
    public void performBackup() {
        try {
            // Names have one-second resolution. Two backups in the same second get the same name;
            // Files.copy then throws because the target exists, and the error is logged below.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            String backupName = "backup_" + timestamp;
            
            if ("sqlite".equalsIgnoreCase(storageType)) {
                backupSQLite(backupName);
            } else {
                backupYAML(backupName);
            }
            
            // Clean old backups
            cleanOldBackups();
            
            plugin.getLogger().info("Database backup completed: " + backupName);
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to perform database backup: " + e.getMessage());
        }
    }
    
    /**
     * Backup SQLite database
     * @param backupName Name of backup
     */
    private void backupSQLite(String backupName) throws IOException {
        File sourceFile = new File(databasePath);
        File backupFile = new File(backupFolder, backupName + ".db");
        
        // Copies the database file while the connection stays open. Files.copy without options
        // fails if the target already exists.
        Files.copy(sourceFile.toPath(), backupFile.toPath());
    }
    
    /**
     * Backup YAML files
     * @param backupName Name of backup
     */
    private void backupYAML(String backupName) throws IOException {
        File backupDir = new File(backupFolder, backupName);
        // Every .yml file is copied into a directory named after the backup, one copy per player
        // file.
        backupDir.mkdirs();
        
        // Copy all player files
        File[] playerFiles = playersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (playerFiles != null) {
            for (File playerFile : playerFiles) {
                File backupPlayerFile = new File(backupDir, playerFile.getName());
                Files.copy(playerFile.toPath(), backupPlayerFile.toPath());
            }
        }
    }
    
    /**
     * Clean old backups based on retention policy
     */
    private void cleanOldBackups() {
        int retentionDays = configManager.getInt("settings.backup-retention", 7);
        // Retention is in days, converted to milliseconds. For example, 7 days gives 7 * 86400000
        // = 604800000 ms before now.
        long cutoffTime = System.currentTimeMillis() - retentionDays * 24 * 60 * 60 * 1000L;
        
        File[] backupFiles = backupFolder.listFiles();
        if (backupFiles != null) {
            for (File backup : backupFiles) {
                // Age is judged by each entry's last-modified time, not by the timestamp in its
                // name. Every entry in the backups folder is considered, whatever its name.
                if (backup.lastModified() < cutoffTime) {
                    if (backup.isDirectory()) {
                        deleteDirectory(backup);
                    } else {
                        backup.delete();
                    }
                }
            }
        }
    }
    
    /**
     * Recursively delete directory
     * @param dir Directory to delete
     */
    private void deleteDirectory(File dir) {
        // listFiles returns null on I/O error. Children are removed first because File.delete
        // fails on a non-empty directory.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }
    
    /**
     * Get storage statistics
     * @return Map of statistics
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        
        stats.put("storageType", storageType);
        stats.put("asyncOperations", useAsyncOperations);
        // Despite the key, this is the live map of latest durations, so its contents can change
        // after this method returns.
        stats.put("averageOperationTimes", operationTimes);
        
        if ("sqlite".equalsIgnoreCase(storageType)) {
            try {
                String query = "SELECT COUNT(*) as total_homes, COUNT(DISTINCT player_uuid) as total_players FROM homes";
                try (Statement stmt = sqliteConnection.createStatement();
                     ResultSet rs = stmt.executeQuery(query)) {
                    if (rs.next()) {
                        stats.put("totalHomes", rs.getInt("total_homes"));
                        // Counts only players who have at least one home.
                        stats.put("totalPlayers", rs.getInt("total_players"));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to get SQLite statistics: " + e.getMessage());
            }
        } else {
            File[] playerFiles = playersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
            // Counts player files, not homes.
            stats.put("totalPlayerFiles", playerFiles != null ? playerFiles.length : 0);
        }
        
        return stats;
    }
    
    /**
     * Get database storage type
     * @return Storage type string
     */
    public String getDatabaseType() {
        return storageType;
    }
    
    /**
     * Check if using async operations
     * @return true if async operations enabled
     */
    public boolean isUsingAsyncOperations() {
        return useAsyncOperations;
    }
    
    /**
     * Close database connections and cleanup
     * Called during plugin shutdown
     */
    public void close() {
        if (backupTask != null) {
            // Stops future scheduled runs only; a backup already in progress is not interrupted.
            backupTask.cancel();
        }
        
        // Close SQLite connection
        if (sqliteConnection != null) {
            try {
                // Every write in this class commits before returning, so closing does not depend
                // on pending work.
                sqliteConnection.close();
            } catch (SQLException e) {
                plugin.getLogger().warning("Error closing SQLite connection: " + e.getMessage());
            }
        }
        
        // Clear caches
        playerConfigs.clear();
        operationTimes.clear();
    }
    
    /**
     * Shutdown database manager
     */
    public void shutdown() {
        close();
        plugin.getLogger().info("DatabaseManager shutdown complete.");
    }
}
