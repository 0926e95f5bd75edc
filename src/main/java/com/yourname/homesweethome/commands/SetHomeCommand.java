/*
 * Creates or overwrites a named home at the player's current location. After the sender,
 * permission and argument checks, the name is lowercased, any further arguments become the
 * description, and an invalid name is explained using the configured length limits. It then loads
 * the player's homes asynchronously and applies the home limit to new names only. It charges the
 * home cost unless the economy is off or the player may bypass it, then asks the home manager to
 * store the home. A false result or an exception refunds a charge that was made. The category is
 * always "other".
 */
package com.yourname.homesweethome.commands;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.data.Home;
import com.yourname.homesweethome.managers.ConfigManager;
import com.yourname.homesweethome.managers.EconomyManager;
import com.yourname.homesweethome.managers.HomeManager;
import com.yourname.homesweethome.managers.MessageManager;
import com.yourname.homesweethome.managers.PermissionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /sethome <name> [description] command - Set a home at current location
 */
public class SetHomeCommand implements CommandExecutor {
    
    private final HomeSweetHome plugin;
    private final HomeManager homeManager;
    private final MessageManager messageManager;
    private final PermissionManager permissionManager;
    private final ConfigManager configManager;
    private final EconomyManager economyManager;
    
    public SetHomeCommand(HomeSweetHome plugin) {
        this.plugin = plugin;
        this.homeManager = plugin.getHomeManager();
        this.messageManager = plugin.getMessageManager();
        this.permissionManager = plugin.getPermissionManager();
        this.configManager = plugin.getConfigManager();
        this.economyManager = plugin.getEconomyManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "error.command-from-console");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check permissions
        if (!permissionManager.canSetHomes(player)) {
            messageManager.sendMessage(player, "no-permission");
            return true;
        }
        
        // Validate arguments
        if (args.length < 1) {
            // The usage text is passed under the "usage" placeholder key.
            messageManager.sendMessage(player, "error.invalid-arguments", "usage", "/sethome <name>");
            return true;
        }
        
        // The name is lowercased before validation and before the later containsKey lookup, so
        // "Base" and "base" address the same entry.
        String homeName = args[0].toLowerCase();
        // The remaining arguments are joined with single spaces: [base, my, old, house] gives the
        // description "my old house". With only a name, the description is an empty string.
        String description = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
        String category = "other"; // Default category
        
        // Validate home name
        if (!homeManager.isValidHomeName(homeName)) {
            // Only the choice of message depends on length; isValidHomeName alone decides
            // rejection. With the defaults 1 and 16, a 20-character name gets set-name-too-long. A
            // name within the limits that is still rejected gets set-invalid-name.
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", homeName);
            placeholders.put("min_length", String.valueOf(configManager.getInt("settings.advanced.min-home-name-length", 1)));
            placeholders.put("max_length", String.valueOf(configManager.getInt("settings.advanced.max-home-name-length", 16)));
            
            // These are the same config keys and defaults as the placeholders above, so the
            // message and the limit shown always agree.
            if (homeName.length() < configManager.getInt("settings.advanced.min-home-name-length", 1)) {
                messageManager.sendMessage(player, "home.set-name-too-short", placeholders);
            } else if (homeName.length() > configManager.getInt("settings.advanced.max-home-name-length", 16)) {
                messageManager.sendMessage(player, "home.set-name-too-long", placeholders);
            } else {
                messageManager.sendMessage(player, "home.set-invalid-name", placeholders);
            }
            return true;
        }
        
        // Check if player has reached home limit
        homeManager.getPlayerHomes(player.getUniqueId()).thenAccept(homes -> {
            processSetHome(player, homeName, description, category, homes);
        }).exceptionally(throwable -> {
            plugin.getLogger().severe("Error getting homes for player " + player.getName() + ": " + throwable.getMessage());
            messageManager.sendMessage(player, "error.database-error");
            return null;
        });
        
        return true;
    }
    
    private void processSetHome(Player player, String homeName, String description, String category, Map<String, Home> homes) {
        // Check home limit
        boolean isUpdate = homes.containsKey(homeName);
        if (!isUpdate) {
            int currentHomes = homes.size();
            int maxHomes = permissionManager.getMaxHomes(player);
            
            // Integer.MAX_VALUE means unlimited. Otherwise a count equal to the limit, such as 3
            // of 3, already blocks a new home.
            if (maxHomes != Integer.MAX_VALUE && currentHomes >= maxHomes) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("homes_count", String.valueOf(currentHomes));
                placeholders.put("max_homes", String.valueOf(maxHomes));
                messageManager.sendMessage(player, "home.set-limit-reached", placeholders);
                return;
            }
        }
        
        // Check economy requirements; a home that is then not stored gets the money back
        boolean charged = economyManager.isEnabled() && !permissionManager.canBypassCost(player);
        // charged is computed once and captured by the callbacks below, so a refund can only
        // happen when a charge was attempted. A failed charge returns here without storing
        // anything.
        if (charged) {
            if (!economyManager.chargeForHome(player)) {
                return;
            }
        }
        
        // Set the home
        homeManager.setHome(player, homeName, player.getLocation(), description, category).thenAccept(success -> {
            if (success) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("home", homeName);
                messageManager.sendMessage(player, "home.set-success", placeholders);
            } else {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("home", homeName);
                messageManager.sendMessage(player, "home.set-failed", placeholders);
                // The store reported false, so the charged cost is returned to the player.
                refundHomeCost(player, charged);
            }
        }).exceptionally(throwable -> {
            plugin.getLogger().severe("Error setting home for player " + player.getName() + ": " + throwable.getMessage());
            messageManager.sendMessage(player, "error.database-error");
            // An exception during storing also refunds, so the player never pays for a home that
            // was not stored.
            refundHomeCost(player, charged);
            return null;
        });
    }
    
    private void refundHomeCost(Player player, boolean charged) {
        // The refund needs both a charge and a positive cost. It deposits the current getHomeCost
        // value, with the reason "Home not set".
        if (charged && economyManager.getHomeCost() > 0) {
            economyManager.depositMoney(player, economyManager.getHomeCost(), "Home not set");
        }
    }
}
