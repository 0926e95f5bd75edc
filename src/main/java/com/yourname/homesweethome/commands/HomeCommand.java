/*
 * Handles /home [name] for players with home permission. With no argument it uses HomeManager's
 * default home name; otherwise it uses the lowercased first argument. The home is fetched
 * asynchronously, and handleHomeResult picks among three outcomes: not found, corrupted (reported
 * and deleted), or handed to TeleportManager.teleportToHome. A failed lookup is logged and
 * reported as a database error.
 */
package com.yourname.homesweethome.commands;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.data.Home;
import com.yourname.homesweethome.managers.HomeManager;
import com.yourname.homesweethome.managers.MessageManager;
import com.yourname.homesweethome.managers.PermissionManager;
import com.yourname.homesweethome.managers.TeleportManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HomeCommand implements CommandExecutor {
    
    private final HomeSweetHome plugin;
    private final HomeManager homeManager;
    private final TeleportManager teleportManager;
    private final MessageManager messageManager;
    private final PermissionManager permissionManager;
    
    public HomeCommand(HomeSweetHome plugin) {
        this.plugin = plugin;
        this.homeManager = plugin.getHomeManager();
        this.teleportManager = plugin.getTeleportManager();
        this.messageManager = plugin.getMessageManager();
        this.permissionManager = plugin.getPermissionManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "error.command-from-console");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!permissionManager.canUseHomes(player)) {
            messageManager.sendMessage(player, "no-permission");
            return true;
        }
        
        // Determine home name
        String homeName;
        // With no argument the default home name comes from HomeManager, so "/home" alone behaves
        // like "/home <default name>".
        if (args.length == 0) {
            homeName = homeManager.getDefaultHomeName();
        } else {
            homeName = args[0].toLowerCase();
        }
        
        // Get and teleport to home
        homeManager.getPlayerHome(player.getUniqueId(), homeName).thenAccept(home -> {
            handleHomeResult(player, homeName, home);
        }).exceptionally(throwable -> {
            plugin.getLogger().severe("Error getting home for player " + player.getName() + ": " + throwable.getMessage());
            messageManager.sendMessage(player, "error.database-error");
            return null;
        });
        
        return true;
    }
    
    /**
     * A null home means the name is not in the player's set. A home that fails isValid is reported
     * with its invalid reason and then removed. Only a valid home is teleported to.
     */
    private void handleHomeResult(Player player, String homeName, Home home) {
        if (home == null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", homeName);
            messageManager.sendMessage(player, "home.teleport-not-found", placeholders);
            return;
        }
        
        // Validate home
        if (!home.isValid()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", homeName);
            placeholders.put("reason", home.getInvalidReason());
            messageManager.sendMessage(player, "error.home-corrupted", placeholders);
            
            // Delete corrupted home
            homeManager.deleteHome(player.getUniqueId(), homeName);
            return;
        }
        
        // Teleport to home
        teleportManager.teleportToHome(player, home);
    }
}
