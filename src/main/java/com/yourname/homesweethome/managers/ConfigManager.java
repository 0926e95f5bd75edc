/*
 * Loads config.yml and messages.yml from the plugin's data folder, first copying the bundled
 * defaults when either file is absent, then checks required settings against type and range rules,
 * and finally copies a fixed set of settings into an in-memory map for the convenience getters.
 * initialize must run before any getter or saveConfig, since config, messages and configFile stay
 * null until loadConfigs assigns them. Rule failures accumulate in validationErrors and clear
 * isConfigValid, and a reload that fails validation puts the previously loaded objects back.
 * Generic getters look in a cache first and otherwise read the loaded YAML.
 */
package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    
    private final HomeSweetHome plugin;
    private FileConfiguration config;
    private FileConfiguration messages;
    
    // Cached values for performance
    private final Map<String, Object> configCache;
    /**
     * Consulted by getMessage before the messages file, and cleared together with configCache on
     * reload and shutdown.
     */
    private final Map<String, Object> messageCache;
    
    // Configuration files
    private File configFile;
    private File messagesFile;
    
    // Validation flags
    private boolean isConfigValid = true;
    /**
     * Holds one "- message" line per failed rule from the latest validateConfiguration run; it is
     * emptied at the start of each run, so initialize logs only the current failures.
     */
    private StringBuilder validationErrors;
    
    /**
     * Constructor
     */
    public ConfigManager(HomeSweetHome plugin) {
        this.plugin = plugin;
        this.configCache = new HashMap<>();
        this.messageCache = new HashMap<>();
        this.validationErrors = new StringBuilder();
    }
    
    /**
     * Initialize configuration system
     */
    public boolean initialize() {
        try {
            plugin.getLogger().info("Loading configuration files...");
            
            // Save default configs if they don't exist
            saveDefaultConfigs();
            
            // Load configurations
            if (!loadConfigs()) {
                // loadConfigs logs its own error, so nothing more is logged here.
                return false;
            }
            
            // Validate configuration
            if (!validateConfiguration()) {
                plugin.getLogger().warning("Configuration validation failed!");
                plugin.getLogger().warning(validationErrors.toString());
                return false;
            }
            
            // Cache common values for performance
            cacheCommonValues();
            
            plugin.getLogger().info("Configuration loaded successfully!");
            return true;
            
        } catch (Exception e) {
            // Any unexpected exception during setup is logged with its stack trace and turned into
            // a false result instead of reaching the caller.
            plugin.getLogger().severe("Failed to initialize ConfigManager: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Save default configuration files if they don't exist
     */
    private void saveDefaultConfigs() {
        // Existing files are never overwritten: saveDefaultConfig runs only when config.yml is
        // absent, and saveResource gets replace set to false.
        if (!new File(plugin.getDataFolder(), "config.yml").exists()) {
            plugin.saveDefaultConfig();
        }
        
        if (!new File(plugin.getDataFolder(), "messages.yml").exists()) {
            plugin.saveResource("messages.yml", false);
        }
    }
    
    /**
     * Load configuration files
     */
    private boolean loadConfigs() {
        try {
            // Load main config
            configFile = new File(plugin.getDataFolder(), "config.yml");
            // Assigns the fields that every getter, validator and saveConfig read, so this has to
            // run before any of them.
            config = YamlConfiguration.loadConfiguration(configFile);
            
            // Load messages
            messagesFile = new File(plugin.getDataFolder(), "messages.yml");
            messages = YamlConfiguration.loadConfiguration(messagesFile);
            
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading configuration files: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Validate configuration values
     */
    private boolean validateConfiguration() {
        // Both the flag and the buffer are reset so errors from an earlier run, such as a rejected
        // reload, do not carry over into this result.
        isConfigValid = true;
        validationErrors.setLength(0);
        
        // Validate teleport settings
        validateIntRange("settings.teleport-delay", 0, 30);
        validateIntRange("settings.teleport-cooldown", 0, 300);
        
        // Validate home and GUI settings
        validateIntRange("settings.default-max-homes", 1, 100);
        validateString("settings.gui-title");
        // gui-size must lie in 9 to 54 and divide by 9: 45 passes, 50 fails only the multiple
        // check because 50 % 9 = 5, and 63 fails only the range check.
        validateIntMultipleOf("settings.gui-size", 9, 9, 54);
        validateInt("settings.items-per-page");
        
        // Validate storage settings
        validateStringList("settings.storage-type", List.of("yaml", "sqlite"));
        validateIntRange("settings.backup-interval", 1, 168);
        
        // Validate economy settings if enabled
        if (getBoolean("settings.economy.enabled", false)) {
            validateDouble("settings.economy.costs.set-home");
            validateDouble("settings.economy.costs.teleport-home");
            validateDouble("settings.economy.costs.delete-home-refund");
        }
        
        // Validate home categories if enabled
        if (getBoolean("settings.features.home-categories", true)) {
            // A missing home-categories flag defaults to true, so this section is required unless
            // the flag is explicitly false.
            validateSection("home-categories");
        }
        
        return isConfigValid;
    }
    
    /**
     * Cache commonly used values for performance
     */
    private void cacheCommonValues() {
        // Teleportation settings
        configCache.put("teleport-delay", getInt("settings.teleport-delay", 3));
        // Entries use short keys such as "teleport-delay" rather than dotted paths, and each
        // fallback here equals the default its convenience getter passes to getOrDefault, so both
        // agree when a setting is absent.
        configCache.put("teleport-cooldown", getInt("settings.teleport-cooldown", 5));
        configCache.put("cancel-on-move", getBoolean("settings.cancel-on-move", true));
        configCache.put("cancel-on-damage", getBoolean("settings.cancel-on-damage", true));
        configCache.put("safe-teleport", getBoolean("settings.safe-teleport", true));
        
        // Home settings
        configCache.put("default-max-homes", getInt("settings.default-max-homes", 6));
        configCache.put("unlimited-permission", getString("settings.unlimited-homes-permission", "homesweethome.unlimited"));
        
        // GUI settings
        configCache.put("gui-title", getString("settings.gui-title", "&6&lYour Sweet Homes"));
        configCache.put("gui-size", getInt("settings.gui-size", 54));
        
        // Storage settings
        configCache.put("storage-type", getString("settings.storage-type", "yaml"));
        configCache.put("backup-interval", getInt("settings.backup-interval", 24));
    }
    
    /**
     * Reload configuration files
     */
    public boolean reload() {
        try {
            plugin.getLogger().info("Reloading configuration...");
            // Kept, so a rejected file leaves the previous valid configuration in use
            FileConfiguration previousConfig = config;
            FileConfiguration previousMessages = messages;
            
            // Clear caches
            configCache.clear();
            // Cleared before loading, so if loadConfigs fails the convenience getters return their
            // built-in defaults until a later successful load.
            messageCache.clear();
            
            // Reload files
            if (!loadConfigs()) {
                return false;
            }
            
            // Validate new configuration
            if (!validateConfiguration()) {
                plugin.getLogger().warning("Configuration validation failed after reload!");
                config = previousConfig;
                messages = previousMessages;
                // Needed because the caches were cleared above; without it the convenience getters
                // would fall back to defaults instead of the restored settings.
                cacheCommonValues();
                return false;
            }
            
            // Cache values again
            cacheCommonValues();
            
            plugin.getLogger().info("Configuration reloaded successfully!");
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to reload configuration: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Save configuration to file
     */
    public boolean saveConfig() {
        try {
            // Writes only the in-memory main config, including edits made through getConfig();
            // reload reads from disk, so such edits reach the cached getters only after this save
            // followed by reload.
            config.save(configFile);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save configuration: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Validation helper methods
     */
    private void validateInt(String path) {
        if (!config.contains(path)) {
            addValidationError("Missing required integer configuration: " + path);
        } else if (!config.isInt(path)) {
            addValidationError("Configuration value must be integer: " + path);
        }
    }
    
    private void validateIntRange(String path, int min, int max) {
        // validateInt reports a missing key or wrong type; the range check then runs whenever the
        // key exists, e.g. teleport-delay 45 against 0 to 30 adds "must be between 0 and 30
        // (current: 45)".
        validateInt(path);
        if (config.contains(path)) {
            int value = config.getInt(path);
            if (value < min || value > max) {
                addValidationError(String.format("Configuration value %s must be between %d and %d (current: %d)", 
                    path, min, max, value));
            }
        }
    }
    
    private void validateIntMultipleOf(String path, int multiple, int min, int max) {
        validateIntRange(path, min, max);
        // Runs regardless of the range result, so one value can add two errors: 60 fails the range
        // (above 54) and the multiple check (60 % 9 = 6).
        if (config.contains(path)) {
            int value = config.getInt(path);
            if (value % multiple != 0) {
                addValidationError(String.format("Configuration value %s must be multiple of %d (current: %d)", 
                    path, multiple, value));
            }
        }
    }
    
    private void validateDouble(String path) {
        if (!config.contains(path)) {
            addValidationError("Missing required double configuration: " + path);
        } else if (!config.isDouble(path)) {
            addValidationError("Configuration value must be double: " + path);
        }
    }
    
    private void validateString(String path) {
        if (!config.contains(path)) {
            addValidationError("Missing required string configuration: " + path);
        } else if (!config.isString(path)) {
            addValidationError("Configuration value must be string: " + path);
        }
    }
    
    private void validateStringList(String path, List<String> validValues) {
        if (!config.contains(path)) {
            addValidationError("Missing required configuration: " + path);
        } else {
            String value = config.getString(path);
            // Only the lowercased value is compared, so every entry in validValues must itself be
            // lowercase to ever match.
            if (value != null && !validValues.contains(value.toLowerCase())) {
                addValidationError(String.format("Configuration value %s must be one of: %s (current: %s)", 
                    path, validValues, value));
            }
        }
    }
    
    private void validateSection(String path) {
        if (!config.contains(path)) {
            addValidationError("Missing required configuration section: " + path);
        } else if (!config.isConfigurationSection(path)) {
            addValidationError("Configuration must be section: " + path);
        }
    }
    
    private void addValidationError(String error) {
        isConfigValid = false;
        // Errors are collected rather than thrown, so one run reports every failing setting
        // instead of stopping at the first.
        validationErrors.append("- ").append(error).append("\n");
    }
    
    /**
     * Getter methods with caching
     */
    public String getString(String path, String defaultValue) {
        // configCache is keyed by the short names from cacheCommonValues, so a dotted path such as
        // "settings.gui-size" falls through to config; a key that does hit the cache must be
        // requested with the matching getter, since getString("gui-size") would fail the String
        // cast.
        if (configCache.containsKey(path)) {
            return (String) configCache.get(path);
        }
        return config.getString(path, defaultValue);
    }
    
    public int getInt(String path, int defaultValue) {
        if (configCache.containsKey(path)) {
            return (int) configCache.get(path);
        }
        return config.getInt(path, defaultValue);
    }
    
    public double getDouble(String path, double defaultValue) {
        if (configCache.containsKey(path)) {
            return (double) configCache.get(path);
        }
        return config.getDouble(path, defaultValue);
    }
    
    public boolean getBoolean(String path, boolean defaultValue) {
        if (configCache.containsKey(path)) {
            return (boolean) configCache.get(path);
        }
        return config.getBoolean(path, defaultValue);
    }
    
    public List<String> getStringList(String path) {
        // Not cached; each call reads the currently loaded config.
        return config.getStringList(path);
    }
    
    public Set<String> getKeys(String path, boolean deep) {
        // Returns an immutable empty set when the path is missing or is not a section, so callers
        // need no null check.
        if (config.contains(path) && config.isConfigurationSection(path)) {
            return config.getConfigurationSection(path).getKeys(deep);
        }
        return Set.of();
    }
    
    /**
     * Message methods
     */
    public String getMessage(String path, String defaultValue) {
        // Falls back to the loaded messages file, returning defaultValue when the path is absent
        // there.
        if (messageCache.containsKey(path)) {
            return (String) messageCache.get(path);
        }
        return messages.getString(path, defaultValue);
    }
    
    public List<String> getMessageList(String path) {
        return messages.getStringList(path);
    }
    
    /**
     * Getters for configuration objects
     */
    public FileConfiguration getConfig() {
        // Returns the live object used by the getters, not a copy made here.
        return config;
    }
    
    public FileConfiguration getMessages() {
        return messages;
    }
    
    /**
     * Convenience methods for common settings
     */
    public int getTeleportDelay() {
        // Returns the cached value, or 3 when cacheCommonValues has not run since the last clear;
        // the other convenience getters follow the same pattern with their own defaults.
        return (int) configCache.getOrDefault("teleport-delay", 3);
    }
    
    public int getTeleportCooldown() {
        return (int) configCache.getOrDefault("teleport-cooldown", 5);
    }
    
    public boolean shouldCancelOnMove() {
        return (boolean) configCache.getOrDefault("cancel-on-move", true);
    }
    
    public boolean shouldCancelOnDamage() {
        return (boolean) configCache.getOrDefault("cancel-on-damage", true);
    }
    
    public boolean shouldUseSafeTeleport() {
        return (boolean) configCache.getOrDefault("safe-teleport", true);
    }
    
    public int getDefaultMaxHomes() {
        return (int) configCache.getOrDefault("default-max-homes", 6);
    }
    
    public String getUnlimitedPermission() {
        return (String) configCache.getOrDefault("unlimited-permission", "homesweethome.unlimited");
    }
    
    public String getGUITitle() {
        return (String) configCache.getOrDefault("gui-title", "&6&lYour Sweet Homes");
    }
    
    public int getGUISize() {
        return (int) configCache.getOrDefault("gui-size", 54);
    }
    
    public String getStorageType() {
        return (String) configCache.getOrDefault("storage-type", "yaml");
    }
    
    public int getBackupInterval() {
        return (int) configCache.getOrDefault("backup-interval", 24);
    }
    
    /**
     * Clear caches and log shutdown
     */
    public void shutdown() {
        // Afterwards the convenience getters return their defaults while the generic getters still
        // read the loaded files.
        configCache.clear();
        messageCache.clear();
        plugin.getLogger().info("ConfigManager shutdown complete.");
    }
}
