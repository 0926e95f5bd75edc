package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * EconomyManager handles economy integration with Vault and the Economy API.
 * Provides functionality for managing player money for teleportation costs, home setting costs, etc.
 */
public class EconomyManager {
    
    private final HomeSweetHome plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    // Economy instance stored as Object to avoid direct dependency
    private Object economy;
    
    // Configuration
    private boolean enabled = false;
    private boolean vaultAvailable = false;
    
    // Formatting
    private final DecimalFormat moneyFormat;
    
    // Vault integration (stored as reflection to avoid hard dependency)
    private Method getBalanceMethod;
    /**
     * Every cached Method stays null until setupEconomyProvider succeeds. Callers are covered
     * because isEnabled() can only be true after that success.
     */
    private Method withdrawPlayerMethod;
    private Method depositPlayerMethod;
    private Method hasMethod;
    private Method getNameMethod;
    private Method currencyNamePluralMethod;
    
    // Statistics
    private int totalTransactions = 0;
    /**
     * Counters change only once the provider has returned a response. Calls made while disabled
     * and calls that threw are not counted. totalMoneyTransferred adds withdrawals only; deposits
     * count as transactions but not as money transferred.
     */
    private int successfulTransactions = 0;
    private double totalMoneyTransferred = 0.0;
    
    /**
     * Constructor for EconomyManager.
     * 
     * @param plugin The main plugin instance
     * @param configManager The config manager
     * @param messageManager The message manager
     */
    public EconomyManager(HomeSweetHome plugin, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        
        // Initialize formatter
        this.moneyFormat = new DecimalFormat("#,##0.00");
    }
    
    /**
     * Initialize the economy manager.
     * Sets up Vault integration if available.
     * 
     * @return true if initialization was successful
     */
    public boolean initialize() {
        // Every path returns true. A disabled config flag, a missing Vault or a missing provider
        // only leaves enabled false, so startup continues and all charges pass through.
        plugin.getLogger().info("Initializing economy integration...");
        
        // Check if economy features are enabled in config
        if (!configManager.getBoolean("settings.economy.enabled", false)) {
            plugin.getLogger().info("Economy integration disabled in configuration");
            return true;
        }
        
        // Try to setup Vault
        if (!setupVault()) {
            plugin.getLogger().warning("Vault integration failed - economy features will be disabled");
            return true; // Don't fail plugin startup
        }
        
        // Try to setup economy provider
        if (!setupEconomyProvider()) {
            plugin.getLogger().warning("No economy provider found - economy features will be disabled");
            return true; // Don't fail plugin startup
        }
        
        // This is set only after both Vault and a provider were found.
        enabled = true;
        plugin.getLogger().info("Economy integration enabled successfully!");
        
        // Log economy provider info
        try {
            // A failure here is only logged and leaves enabled true. The lookups for these methods
            // already succeeded during setup.
            String providerName = (String) getNameMethod.invoke(economy);
            String currencyName = (String) currencyNamePluralMethod.invoke(economy);
            plugin.getLogger().info("Economy provider: " + providerName);
            plugin.getLogger().info("Currency symbol: " + currencyName);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not get economy provider details: " + e.getMessage());
        }
        
        return true;
    }
    
    /**
     * Sets up Vault integration.
     * 
     * @return true if Vault was found and setup successfully
     */
    private boolean setupVault() {
        try {
            // Check if Vault is available
            Plugin vaultPlugin = plugin.getServer().getPluginManager().getPlugin("Vault");
            // A Vault plugin that is loaded but disabled counts as absent.
            if (vaultPlugin == null || !vaultPlugin.isEnabled()) {
                plugin.getLogger().info("Vault plugin not found or disabled");
                return false;
            }
            
            // Check for Vault classes
            Class.forName("net.milkbowl.vault.economy.Economy");
            // This is reached only if the Economy interface can be loaded here. Otherwise
            // ClassNotFoundException leads to the branch below.
            vaultAvailable = true;
            
            plugin.getLogger().info("Vault plugin detected: " + vaultPlugin.getDescription().getVersion());
            return true;
            
        } catch (ClassNotFoundException e) {
            plugin.getLogger().info("Vault classes not found - economy features will be disabled");
            return false;
        } catch (Exception e) {
            plugin.getLogger().warning("Error setting up Vault: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Sets up the economy provider from Vault.
     * 
     * @return true if economy provider was found
     */
    private boolean setupEconomyProvider() {
        if (!vaultAvailable) {
            return false;
        }
        
        try {
            // Get the services manager
            Object servicesManager = plugin.getServer().getServicesManager();
            Method getRegistrationMethod = servicesManager.getClass().getMethod("getRegistration", Class.class);
            
            // Get the economy registration
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            Object registration = getRegistrationMethod.invoke(servicesManager, economyClass);
            
            // getRegistration returns null when no plugin has registered an Economy service, and
            // then economy features stay off.
            if (registration == null) {
                return false;
            }
            
            // Get the provider
            Method getProviderMethod = registration.getClass().getMethod("getProvider");
            this.economy = getProviderMethod.invoke(registration);
            
            // Cache methods for better performance
            this.getBalanceMethod = economyClass.getMethod("getBalance", String.class);
            // These methods are resolved on the Economy interface, not on the provider's own
            // class, so invoke works for whatever implementation is registered. All of them are
            // the String player-name overloads, so accounts are addressed by player name.
            this.withdrawPlayerMethod = economyClass.getMethod("withdrawPlayer", String.class, double.class);
            this.depositPlayerMethod = economyClass.getMethod("depositPlayer", String.class, double.class);
            this.hasMethod = economyClass.getMethod("has", String.class, double.class);
            this.getNameMethod = economyClass.getMethod("getName");
            this.currencyNamePluralMethod = economyClass.getMethod("currencyNamePlural");
            
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to setup economy provider: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Check if economy features are enabled and available.
     * 
     * @return true if economy is enabled
     */
    public boolean isEnabled() {
        // All three must hold. shutdown() clears them, after which every operation takes the
        // disabled path.
        return enabled && vaultAvailable && economy != null;
    }
    
    /**
     * Check if a player has enough money for a transaction.
     * 
     * @param player The player to check
     * @param amount The amount to check for
     * @return true if player has enough money
     */
    public boolean hasEnough(Player player, double amount) {
        if (!isEnabled()) {
            return true; // If economy disabled, allow all transactions
        }
        
        try {
            // A disabled economy answers true above, but a failing provider call answers false, so
            // paid actions are refused when the provider breaks.
            return (Boolean) hasMethod.invoke(economy, player.getName(), amount);
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking player balance: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get a player's current balance.
     * 
     * @param player The player
     * @return The player's balance
     */
    public double getBalance(Player player) {
        if (!isEnabled()) {
            return 0.0;
        }
        
        try {
            // 0.0 comes back both when the economy is off and when the call fails, so a zero does
            // not prove an empty account.
            return (Double) getBalanceMethod.invoke(economy, player.getName());
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting player balance: " + e.getMessage());
            return 0.0;
        }
    }
    
    /**
     * Withdraw money from a player's account.
     * 
     * @param player The player
     * @param amount The amount to withdraw
     * @param reason The reason for the withdrawal (for logging)
     * @return true if successful
     */
    public boolean withdrawMoney(Player player, double amount, String reason) {
        if (!isEnabled()) {
            return true; // If economy disabled, allow all withdrawals
        }
        
        try {
            // Use reflection to call withdrawPlayer method
            Object response = withdrawPlayerMethod.invoke(economy, player.getName(), amount);
            
            // Get the type field from the response
            Field typeField = response.getClass().getField("type");
            // Vault answers with an EconomyResponse whose public field "type" is an enum. Its name
            // is compared as the text "SUCCESS", so no Vault type is needed at compile time. A
            // null response throws inside this try and is reported as a failure.
            Object responseType = typeField.get(response);
            boolean success = responseType.toString().equals("SUCCESS");
            
            // This is counted only after a response arrived, whatever its type.
            totalTransactions++;
            
            if (success) {
                successfulTransactions++;
                totalMoneyTransferred += amount;
                
                // Send success message
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("amount", formatMoney(amount));
                placeholders.put("reason", reason);
                messageManager.sendMessage(player, "economy.money-withdrawn", placeholders);
                
                plugin.getLogger().info("Withdrew " + formatMoney(amount) + " from " + 
                    player.getName() + " (" + reason + ")");
            } else {
                // On failure only the log is written; no message goes to the player.
                plugin.getLogger().warning("Failed to withdraw " + formatMoney(amount) + 
                    " from " + player.getName());
            }
            
            return success;
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error withdrawing money: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Deposit money to a player's account.
     * 
     * @param player The player
     * @param amount The amount to deposit
     * @param reason The reason for the deposit (for logging)
     * @return true if successful
     */
    public boolean depositMoney(Player player, double amount, String reason) {
        if (!isEnabled()) {
            return true; // If economy disabled, allow all deposits
        }
        
        try {
            // Use reflection to call depositPlayer method
            Object response = depositPlayerMethod.invoke(economy, player.getName(), amount);
            
            // Get the type field from the response
            Field typeField = response.getClass().getField("type");
            Object responseType = typeField.get(response);
            boolean success = responseType.toString().equals("SUCCESS");
            
            totalTransactions++;
            
            if (success) {
                successfulTransactions++;
                
                // Send success message
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("amount", formatMoney(amount));
                placeholders.put("reason", reason);
                messageManager.sendMessage(player, "economy.money-deposited", placeholders);
                
                plugin.getLogger().info("Deposited " + formatMoney(amount) + " to " + 
                    player.getName() + " (" + reason + ")");
            } else {
                plugin.getLogger().warning("Failed to deposit " + formatMoney(amount) + 
                    " to " + player.getName());
            }
            
            return success;
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error depositing money: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Process a home teleportation cost.
     * 
     * @param player The player teleporting
     * @return true if successful (or if no cost is required)
     */
    public boolean processHomeTeleportCost(Player player) {
        double cost = configManager.getDouble("settings.economy.costs.teleport-home", 0.0);
        
        // Zero or negative costs never reach the economy. There is no balance check before the
        // withdrawal, so a refusal shows up only through the provider's response.
        if (cost <= 0) {
            return true; // No cost
        }
        
        return withdrawMoney(player, cost, "Home teleportation");
    }
    
    /**
     * Process a home creation cost.
     * 
     * @param player The player creating the home
     * @return true if successful (or if no cost is required)
     */
    public boolean processSetHomeCost(Player player) {
        double cost = configManager.getDouble("settings.economy.costs.set-home", 0.0);
        
        if (cost <= 0) {
            return true; // No cost
        }
        
        // This reads the same key as getHomeCost() and chargeForHome(), but it sends no
        // insufficient-funds message and returns only the provider's result.
        return withdrawMoney(player, cost, "Setting home");
    }
    
    /**
     * Process a home deletion refund.
     * 
     * @param player The player deleting the home
     * @return true if successful (or if no refund is given)
     */
    public boolean processDeleteHomeRefund(Player player) {
        double refund = configManager.getDouble("settings.economy.costs.delete-home-refund", 0.0);
        
        // Negative refunds are ignored rather than withdrawn.
        if (refund <= 0) {
            return true; // No refund
        }
        
        return depositMoney(player, refund, "Home deletion refund");
    }
    
    /**
     * Processes economy costs/refunds for home deletion.
     * 
     * @param player The player deleting the home
     * @param homeName The name of the home being deleted
     */
    public void processHomeDeleteRefund(Player player, String homeName) {
        processDeleteHomeRefund(player);
    }
    
    /**
     * Get the cost for setting a home.
     * 
     * @return The cost amount
     */
    public double getHomeCost() {
        return configManager.getDouble("settings.economy.costs.set-home", 0.0);
    }
    
    /**
     * Get the cost for teleporting to home.
     * 
     * @return The cost amount
     */
    public double getTeleportCost() {
        return configManager.getDouble("settings.economy.costs.teleport-home", 0.0);
    }
    
    /**
     * Attempts to charge a player for setting a home.
     * 
     * @param player The player to charge
     * @return true if the charge was successful
     */
    public boolean chargeForHome(Player player) {
        double cost = getHomeCost();
        
        if (cost <= 0) {
            return true; // No charge required
        }
        
        // The balance is checked first so the player gets the insufficient-funds message. With the
        // economy disabled, both this check and the withdrawal pass.
        if (!hasEnough(player, cost)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("cost", formatMoney(cost));
            placeholders.put("action", "set a home");
            messageManager.sendMessage(player, "economy.insufficient-funds", placeholders);
            return false;
        }
        
        return withdrawMoney(player, cost, "Setting home");
    }
    
    /**
     * Check if a player can afford teleportation.
     * 
     * @param player The player to check
     * @return true if they can afford it
     */
    public boolean canAffordTeleport(Player player) {
        double cost = getTeleportCost();
        // This only checks the balance; nothing is withdrawn.
        return cost <= 0 || hasEnough(player, cost);
    }

    
    /**
     * Format a money amount for display.
     * 
     * @param amount The amount to format
     * @return Formatted amount string
     */
    public String formatMoney(double amount) {
        // The pattern "#,##0.00" always prints two decimals and groups thousands: 1234.5 becomes
        // "1,234.50" and 0.5 becomes "0.50". Separators follow the default locale. DecimalFormat
        // is not thread-safe, and this one instance is shared by every call.
        return moneyFormat.format(amount);
    }
    
    /**
     * Get economy statistics.
     * 
     * @return Map with statistics
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("enabled", enabled);
        stats.put("vaultAvailable", vaultAvailable);
        stats.put("totalTransactions", totalTransactions);
        stats.put("successfulTransactions", successfulTransactions);
        stats.put("totalMoneyTransferred", formatMoney(totalMoneyTransferred));
        
        // This guards the division; with no transactions the successRate key is left out. Example:
        // 3 successful out of 4 gives "75.0%".
        if (totalTransactions > 0) {
            double successRate = (double) successfulTransactions / totalTransactions * 100.0;
            stats.put("successRate", String.format("%.1f%%", successRate));
        }
        
        return stats;
    }
    
    /**
     * Shutdown the economy manager.
     */
    public void shutdown() {
        // Note: We don't directly manage Economy instances
        // Vault handles the economy provider lifecycle
        economy = null;
        // The cached Method fields are kept, but isEnabled() now returns false, so they go unused
        // until initialize() succeeds again.
        enabled = false;
        vaultAvailable = false;
        
        plugin.getLogger().info("EconomyManager shutdown complete.");
    }
}
