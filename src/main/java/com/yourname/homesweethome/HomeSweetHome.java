/*
 * Acts as the plugin's entry point. It builds the managers, wires them to commands and listeners,
 * and tears them down again. onEnable creates the core managers in dependency order and checks
 * each one's initialize result; any failure or exception disables the plugin. After that it adds
 * the optional integrations, registers commands and listeners, starts two repeating tasks and runs
 * the update checker. The manager fields are shared with the command classes through the getters,
 * so commands must be built only after the managers exist. onDisable stops teleports and GUIs,
 * saves, then shuts the managers down from the integrations through to configuration.
 */
package com.yourname.homesweethome;

import com.yourname.homesweethome.commands.BedCommand;
import com.yourname.homesweethome.commands.DelHomeCommand;
import com.yourname.homesweethome.commands.HomeCommand;
import com.yourname.homesweethome.commands.HomeGUICommand;
import com.yourname.homesweethome.commands.HomeTabCompleter;
import com.yourname.homesweethome.commands.HomesCommand;
import com.yourname.homesweethome.commands.MainCommand;
import com.yourname.homesweethome.commands.SetHomeCommand;
import com.yourname.homesweethome.managers.ConfigManager;
import com.yourname.homesweethome.managers.DatabaseManager;
import com.yourname.homesweethome.managers.EconomyManager;
import com.yourname.homesweethome.managers.GUIManager;
import com.yourname.homesweethome.managers.HomeManager;
import com.yourname.homesweethome.managers.MessageManager;
import com.yourname.homesweethome.managers.PermissionManager;
import com.yourname.homesweethome.managers.PlaceholderManager;
import com.yourname.homesweethome.managers.TeleportManager;
import com.yourname.homesweethome.managers.WorldGuardManager;
import com.yourname.homesweethome.util.UpdateChecker;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class HomeSweetHome extends JavaPlugin {
    
    // Core managers
    private ConfigManager configManager;
    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private HomeManager homeManager;
    private TeleportManager teleportManager;
    private GUIManager guiManager;
    private PermissionManager permissionManager;
    
    // Integration managers
    private EconomyManager economyManager;
    /**
     * Both stay null unless the matching plugin is loaded when setupIntegrations runs, so callers
     * of their getters must allow for null.
     */
    private PlaceholderManager placeholderManager;
    private WorldGuardManager worldGuardManager;
    
    // Utility
    private UpdateChecker updateChecker;
    
    // Plugin state
    private boolean isEnabled = false;
    /**
     * Set first thing in onEnable and read in onDisable to report uptime; it stays 0 if onEnable
     * never ran.
     */
    private long startTime;
    
    @Override
    public void onEnable() {
        // Taken before the banner and initialization so the reported uptime includes startup time.
        startTime = System.currentTimeMillis();
        getLogger().info("=================================================");
        getLogger().info("  _   _                 ____                   _");
        getLogger().info(" | | | | ___  _ __ ___  / ___|_      _____  ___| |_");
        getLogger().info(" | |_| |/ _ \\| '_ ` _ \\ \\___ \\ \\ /\\ / / _ \\/ _ \\ __|");
        getLogger().info(" |  _  | (_) | | | | | | ___) \\ V  V /  __/  __/ |_");
        getLogger().info(" |_| |_|\\___/|_| |_| |_||____/ \\_/\\_/ \\___|\\___|\\__|");
        getLogger().info("  _   _                     ");
        getLogger().info(" | | | | ___  _ __ ___   ___");
        getLogger().info(" | |_| |/ _ \\| '_ ` _ \\ / _ \\");
        getLogger().info(" |  _  | (_) | | | | | |  __/");
        getLogger().info(" |_| |_|\\___/|_| |_| |_|\\___|");
        getLogger().info("");
        getLogger().info("Version: " + getDescription().getVersion());
        getLogger().info("Author: " + String.join(", ", getDescription().getAuthors()));
        getLogger().info("=================================================");
        
        // Any exception from the steps below lands in the catch, which disables the plugin;
        // managers created before the failure stay assigned, and isEnabled stays false.
        try {
            // Initialize managers in order
            if (!initializeManagers()) {
                getLogger().severe("Failed to initialize core managers! Disabling plugin...");
                // Disabling here leads to onDisable, which is why every manager there is
                // null-checked: initialization may have stopped with only some fields set.
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            
            // Setup integrations
            setupIntegrations();
            
            // Register commands and listeners
            registerCommands();
            registerListeners();
            
            // Start background tasks
            startBackgroundTasks();
            
            // Setup update checker
            setupUpdateChecker();
            
            // Reached only after every step above succeeded, so isPluginEnabled reports true only
            // for a full startup.
            isEnabled = true;
            
            getLogger().info("HomeSweetHome has been enabled successfully!");
            getLogger().info("Database type: " + databaseManager.getDatabaseType());
            // economyManager is always constructed in setupIntegrations, so it is not null here
            // even when the economy itself is disabled.
            getLogger().info("Economy integration: " + (economyManager.isEnabled() ? "Enabled" : "Disabled"));
            getLogger().info("Loaded " + homeManager.getTotalHomes() + " homes for " + homeManager.getTotalPlayers() + " players");
            
        } catch (Exception e) {
            getLogger().severe("An error occurred during plugin initialization!");
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }
    
    @Override
    public void onDisable() {
        getLogger().info("Shutting down HomeSweetHome...");
        
        try {
            // Cancel all pending teleports
            if (teleportManager != null) {
                teleportManager.cancelAllTeleports();
            }
            
            // Close all GUIs
            if (guiManager != null) {
                guiManager.closeAllGUIs();
            }
            
            // Save all data
            if (homeManager != null) {
                homeManager.saveAllData();
            }
            
            // Shutdown managers; the database closes there, after HomeManager's last save
            shutdownManagers();
            
            // For example, 90061000 ms of uptime is passed to formatTime and logged as "1d 1h".
            long uptime = System.currentTimeMillis() - startTime;
            getLogger().info("HomeSweetHome has been disabled successfully!");
            getLogger().info("Total uptime: " + formatTime(uptime));
            
        } catch (Exception e) {
            getLogger().severe("An error occurred during plugin shutdown!");
            e.printStackTrace();
        }
    }
    
    /**
     * Order matters because each constructor takes managers built before it: config, then
     * messages, database, homes, permissions, teleports and GUI. Returns false at the first
     * initialize that fails, leaving every later field null. PermissionManager and GUIManager have
     * no success check.
     */
    private boolean initializeManagers() {
        try {
            getLogger().info("Initializing core managers...");
            
            // Configuration Manager
            configManager = new ConfigManager(this);
            if (!configManager.initialize()) {
                getLogger().severe("Failed to initialize Configuration Manager!");
                return false;
            }
            
            // Message Manager
            messageManager = new MessageManager(this, configManager);
            if (!messageManager.initialize()) {
                getLogger().severe("Failed to initialize Message Manager!");
                return false;
            }
            
            // Database Manager
            databaseManager = new DatabaseManager(this, configManager);
            if (!databaseManager.initialize()) {
                getLogger().severe("Failed to initialize Database Manager!");
                return false;
            }
            
            // Home Manager
            homeManager = new HomeManager(this, databaseManager, configManager, messageManager);
            if (!homeManager.initialize()) {
                getLogger().severe("Failed to initialize Home Manager!");
                return false;
            }
            
            // Permission Manager
            permissionManager = new PermissionManager(this, configManager);
            // The return value, if any, is not checked; permissions are registered before the
            // teleport and GUI managers are created.
            permissionManager.registerPermissions();
            
            // Teleport Manager
            teleportManager = new TeleportManager(this, homeManager, configManager, messageManager);
            if (!teleportManager.initialize()) {
                getLogger().severe("Failed to initialize Teleport Manager!");
                return false;
            }
            
            // GUI Manager
            guiManager = new GUIManager(this, homeManager, teleportManager, configManager, messageManager);
            
            getLogger().info("Core managers initialized successfully!");
            return true;
            
        } catch (Exception e) {
            getLogger().severe("Exception occurred while initializing managers!");
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * The economy manager is always created and its initialize result is ignored. The
     * PlaceholderAPI and WorldGuard managers are only created when getPlugin finds those plugins
     * loaded.
     */
    private void setupIntegrations() {
        getLogger().info("Setting up plugin integrations...");
        
        // Economy Manager
        economyManager = new EconomyManager(this, configManager, messageManager);
        economyManager.initialize();
        
        // PlaceholderAPI Integration
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderManager = new PlaceholderManager(this, homeManager, teleportManager);
            placeholderManager.initialize();
            getLogger().info("PlaceholderAPI integration enabled!");
        }
        
        // WorldGuard Integration
        if (getServer().getPluginManager().getPlugin("WorldGuard") != null) {
            worldGuardManager = new WorldGuardManager(this, configManager);
            worldGuardManager.initialize();
            getLogger().info("WorldGuard integration enabled!");
        }
    }
    
    /**
     * The command classes copy manager references in their constructors, so this must run after
     * initializeManagers and setupIntegrations. getCommand returns null for a name missing from
     * plugin.yml; the resulting exception is caught in onEnable and disables the plugin.
     */
    private void registerCommands() {
        getLogger().info("Registering commands...");
        
        // Main command
        MainCommand mainCommand = new MainCommand(this);
        getCommand("homesweethome").setExecutor(mainCommand);
        getCommand("homesweethome").setTabCompleter(mainCommand);
        
        // Home commands
        getCommand("home").setExecutor(new HomeCommand(this));
        getCommand("sethome").setExecutor(new SetHomeCommand(this));
        getCommand("delhome").setExecutor(new DelHomeCommand(this));
        getCommand("homes").setExecutor(new HomesCommand(this));
        getCommand("bed").setExecutor(new BedCommand(this));
        
        // GUI commands
        getCommand("homegui").setExecutor(new HomeGUICommand(this));
        
        // Tab completers
        HomeTabCompleter tabCompleter = new HomeTabCompleter(this);
        // Only home, sethome and delhome get HomeTabCompleter; homes, bed and homegui have no
        // completer set here.
        getCommand("home").setTabCompleter(tabCompleter);
        getCommand("sethome").setTabCompleter(tabCompleter);
        getCommand("delhome").setTabCompleter(tabCompleter);
        
        getLogger().info("Commands registered successfully!");
    }
    
    /**
     * The teleport and GUI managers double as Bukkit listeners, so they must be initialized before
     * this point.
     */
    private void registerListeners() {
        getLogger().info("Registering event listeners...");
        
        // Register all event listeners
        getServer().getPluginManager().registerEvents(teleportManager, this);
        getServer().getPluginManager().registerEvents(guiManager, this);
        
        getLogger().info("Event listeners registered successfully!");
    }
    
    private void startBackgroundTasks() {
        getLogger().info("Starting background tasks...");
        
        // Auto-save task
        int saveInterval = configManager.getInt("settings.backup-interval", 24) * 60 * 20;
        // Runs off the main thread, first after one full interval and then at every interval; the
        // null check covers a manager that has been cleared.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (homeManager != null) {
                    homeManager.saveAllData();
                    getLogger().info("Auto-save completed!");
                }
            }
        }.runTaskTimerAsynchronously(this, saveInterval, saveInterval);
        
        // Cleanup task for expired teleports
        new BukkitRunnable() {
            @Override
            public void run() {
                if (teleportManager != null) {
                    teleportManager.cleanupExpiredTeleports();
                }
            }
        }.runTaskTimer(this, 200L, 200L); // Every 10 seconds
    }
    
    private void setupUpdateChecker() {
        // A missing key counts as true, so the check runs unless it is explicitly turned off.
        if (configManager.getBoolean("settings.metrics.update-checker", true)) {
            updateChecker = new UpdateChecker(this, messageManager);
            updateChecker.checkForUpdates();
        }
    }
    
    /**
     * Integrations shut down first, then GUI, teleport and home managers, then the database,
     * messages and config. Each one is null-checked because startup may have stopped before it was
     * created.
     */
    private void shutdownManagers() {
        if (placeholderManager != null) {
            placeholderManager.shutdown();
        }
        
        if (worldGuardManager != null) {
            worldGuardManager.shutdown();
        }
        
        if (economyManager != null) {
            economyManager.shutdown();
        }
        
        if (guiManager != null) {
            guiManager.shutdown();
        }
        
        if (teleportManager != null) {
            teleportManager.shutdown();
        }
        
        if (homeManager != null) {
            homeManager.shutdown();
        }
        
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        
        if (messageManager != null) {
            messageManager.shutdown();
        }
        
        if (configManager != null) {
            configManager.shutdown();
        }
    }
    
    /**
     * Integer division truncates each unit, and only the two largest units are shown. For example,
     * 3725000 ms gives 3725 s, 62 min and 1 h, so "1h 2m". Anything under 1000 ms gives "0s".
     */
    private String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return days + "d " + (hours % 24) + "h";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        } else {
            return seconds + "s";
        }
    }
    
    // Getter methods for managers
    public ConfigManager getConfigManager() { return configManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public HomeManager getHomeManager() { return homeManager; }
    public TeleportManager getTeleportManager() { return teleportManager; }
    public GUIManager getGUIManager() { return guiManager; }
    public PermissionManager getPermissionManager() { return permissionManager; }
    public EconomyManager getEconomyManager() { return economyManager; }
    /**
     * Returns null when PlaceholderAPI was not loaded at enable time; the WorldGuard getter below
     * behaves the same way.
     */
    public PlaceholderManager getPlaceholderManager() { return placeholderManager; }
    public WorldGuardManager getWorldGuardManager() { return worldGuardManager; }
    
    /**
     * True only after onEnable finished every step; a failed or partial startup leaves it false.
     */
    public boolean isPluginEnabled() { return isEnabled; }
    public long getStartTime() { return startTime; }
}
