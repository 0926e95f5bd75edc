/*
 * Lists the calling player's homes in chat. After checking that the sender is a player with
 * permission, it asks the home manager for that player's home map. When that lookup completes,
 * displayHomes sends a header with the count and the limit, then one entry per home sorted by
 * name, then a footer. A failed lookup is logged and reported to the player as a database error.
 * The reply arrives after onCommand has already returned.
 */
package com.yourname.homesweethome.commands;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.data.Home;
import com.yourname.homesweethome.managers.HomeManager;
import com.yourname.homesweethome.managers.MessageManager;
import com.yourname.homesweethome.managers.PermissionManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /homes command - List all player's homes with detailed information
 */
public class HomesCommand implements CommandExecutor {
    
    private final HomeSweetHome plugin;
    private final HomeManager homeManager;
    private final MessageManager messageManager;
    private final PermissionManager permissionManager;
    
    public HomesCommand(HomeSweetHome plugin) {
        this.plugin = plugin;
        this.homeManager = plugin.getHomeManager();
        this.messageManager = plugin.getMessageManager();
        this.permissionManager = plugin.getPermissionManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get an error, and the command still returns true, which stops Bukkit
        // from printing its usage text.
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "error.command-from-console");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check permissions
        if (!permissionManager.canUseHomes(player)) {
            messageManager.sendMessage(player, "no-permission");
            return true;
        }
        
        // Get homes asynchronously
        homeManager.getPlayerHomes(player.getUniqueId()).thenAccept(homes -> {
            displayHomes(player, homes);
        }).exceptionally(throwable -> {
            plugin.getLogger().severe("Error getting homes for player " + player.getName() + ": " + throwable.getMessage());
            messageManager.sendMessage(player, "error.database-error");
            // The handler must return a value for the Void stage, so null marks the failure as
            // handled.
            return null;
        });
        
        return true;
    }
    
    private void displayHomes(Player player, Map<String, Home> homes) {
        // An empty map stops here, so no header or footer is sent with a count of zero.
        if (homes.isEmpty()) {
            messageManager.sendMessage(player, "home.list-empty");
            return;
        }
        
        // Header
        int maxHomes = permissionManager.getMaxHomes(player);
        // A limit of Integer.MAX_VALUE is treated as unlimited and shown as the infinity sign; a
        // limit of 5 is shown as "5".
        String maxHomesStr = (maxHomes == Integer.MAX_VALUE) ? "∞" : String.valueOf(maxHomes);
        
        Map<String, String> headerPlaceholders = new HashMap<>();
        // For 3 homes and a limit of 5, the header receives homes_count=3 and max_homes=5.
        headerPlaceholders.put("homes_count", String.valueOf(homes.size()));
        headerPlaceholders.put("max_homes", maxHomesStr);
        
        messageManager.sendRawMessage(player, "home.list-header", headerPlaceholders);
        
        // List each home
        homes.values().stream()
            .sorted((h1, h2) -> h1.getName().compareToIgnoreCase(h2.getName()))
            .forEach(home -> {
                Map<String, String> placeholders = createHomePlaceholders(home);
                
                // A null, empty or whitespace-only description selects the plain entry template
                // instead of the one with a description.
                if (home.getDescription() != null && !home.getDescription().trim().isEmpty()) {
                    messageManager.sendRawMessage(player, "home.list-entry-with-description", placeholders);
                } else {
                    messageManager.sendRawMessage(player, "home.list-entry", placeholders);
                }
            });
        
        // Footer
        messageManager.sendRawMessage(player, "home.list-footer");
    }
    
    private Map<String, String> createHomePlaceholders(Home home) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("home", home.getName());
        placeholders.put("world", home.getWorldName());
        // The int cast truncates toward zero, so an x of -12.7 is shown as "-12" and not "-13".
        placeholders.put("x", String.valueOf((int) home.getX()));
        placeholders.put("y", String.valueOf((int) home.getY()));
        placeholders.put("z", String.valueOf((int) home.getZ()));
        // A null description becomes an empty string, so the template still gets a value for this
        // key.
        placeholders.put("description", home.getDescription() != null ? home.getDescription() : "");
        placeholders.put("category", home.getCategory());
        placeholders.put("created", home.getFormattedCreatedDate());
        placeholders.put("last_used", home.getFormattedLastUsed());
        placeholders.put("teleports", String.valueOf(home.getTeleportCount()));
        
        return placeholders;
    }
}
