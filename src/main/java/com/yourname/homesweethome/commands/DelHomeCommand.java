/*
 * Handles /delhome <name> for players with delete permission. It first loads the player's homes
 * asynchronously, and processDeleteHome then checks that the name exists before asking HomeManager
 * to delete it. A successful delete sends a success message and, when the economy is enabled, a
 * refund. Each of the two chained futures has its own exceptionally handler, which logs the error
 * and sends the database-error message.
 */
package com.yourname.homesweethome.commands;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.data.Home;
import com.yourname.homesweethome.managers.EconomyManager;
import com.yourname.homesweethome.managers.HomeManager;
import com.yourname.homesweethome.managers.MessageManager;
import com.yourname.homesweethome.managers.PermissionManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DelHomeCommand implements CommandExecutor {
    
    private final HomeSweetHome plugin;
    private final HomeManager homeManager;
    private final MessageManager messageManager;
    private final PermissionManager permissionManager;
    private final EconomyManager economyManager;
    
    public DelHomeCommand(HomeSweetHome plugin) {
        this.plugin = plugin;
        this.homeManager = plugin.getHomeManager();
        this.messageManager = plugin.getMessageManager();
        this.permissionManager = plugin.getPermissionManager();
        this.economyManager = plugin.getEconomyManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "error.command-from-console");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!permissionManager.canDeleteHomes(player)) {
            messageManager.sendMessage(player, "no-permission");
            return true;
        }
        
        if (args.length < 1) {
            messageManager.sendMessage(player, "error.invalid-arguments", "usage", "/delhome <name>");
            return true;
        }
        
        // Only the first argument is used, lowercased before lookup, so "/delhome Base" looks up
        // "base"; extra arguments are ignored.
        String homeName = args[0].toLowerCase();
        
        // Check if home exists
        homeManager.getPlayerHomes(player.getUniqueId()).thenAccept(homes -> {
            processDeleteHome(player, homeName, homes);
        }).exceptionally(throwable -> {
            plugin.getLogger().severe("Error getting homes for player " + player.getName() + ": " + throwable.getMessage());
            messageManager.sendMessage(player, "error.database-error");
            return null;
        });
        
        return true;
    }
    
    /**
     * Checking the loaded map first means an unknown name gets the not-found message without
     * calling deleteHome at all.
     */
    private void processDeleteHome(Player player, String homeName, Map<String, Home> homes) {
        // Check if home exists
        if (!homes.containsKey(homeName)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", homeName);
            messageManager.sendMessage(player, "home.delete-not-found", placeholders);
            return;
        }
        
        // Delete home
        homeManager.deleteHome(player.getUniqueId(), homeName).thenAccept(success -> {
            if (success) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("home", homeName);
                messageManager.sendMessage(player, "home.delete-success", placeholders);
                
                // Process refund if economy enabled
                if (economyManager.isEnabled()) {
                    // A refund happens only after deleteHome reported success, and only while the
                    // economy manager is enabled.
                    economyManager.processHomeDeleteRefund(player, homeName);
                }
            } else {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("home", homeName);
                messageManager.sendMessage(player, "home.delete-failed", placeholders);
            }
        }).exceptionally(throwable -> {
            plugin.getLogger().severe("Error deleting home for player " + player.getName() + ": " + throwable.getMessage());
            messageManager.sendMessage(player, "error.database-error");
            return null;
        });
    }
}
