/*
 * Supplies tab suggestions for the home commands. Non-players and players who lack permission for
 * the command get an empty list. For home and delhome it offers the player's own home names that
 * start with the typed text, ignoring case. For sethome it merges a fixed list of common names
 * with existing home names, then removes duplicates and sorts them. Home names are fetched by
 * blocking on HomeManager's future, and any error gives an empty list.
 */
package com.yourname.homesweethome.commands;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.managers.HomeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class HomeTabCompleter implements TabCompleter {
    
    private final HomeSweetHome plugin;
    private final HomeManager homeManager;
    
    public HomeTabCompleter(HomeSweetHome plugin) {
        this.plugin = plugin;
        this.homeManager = plugin.getHomeManager();
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!(sender instanceof Player)) {
            return completions;
        }
        
        Player player = (Player) sender;
        
        // Check permission
        if (!hasCommandPermission(player, command.getName())) {
            return completions;
        }
        
        try {
            // The switch uses the command's registered name, not the alias typed, so aliases get
            // the same suggestions. Names with no case here, or a second or later argument, return
            // the empty list.
            switch (command.getName().toLowerCase()) {
                case "home":
                    if (args.length == 1) {
                        // Get player's home names
                        List<String> homeNames = homeManager.getPlayerHomeNames(player.getUniqueId()).get(); // Blocking call for tab completion
                        // Matching is a case-insensitive prefix test: input "ba" matches both
                        // "Base" and "barn".
                        String input = args[0].toLowerCase();
                        
                        completions = homeNames.stream()
                            .filter(name -> name.toLowerCase().startsWith(input))
                            .collect(Collectors.toList());
                    }
                    break;
                    
                case "delhome":
                    if (args.length == 1) {
                        // Get player's home names for deletion
                        List<String> homeNames = homeManager.getPlayerHomeNames(player.getUniqueId()).get(); // Blocking call for tab completion
                        String input = args[0].toLowerCase();
                        
                        completions = homeNames.stream()
                            .filter(name -> name.toLowerCase().startsWith(input))
                            .collect(Collectors.toList());
                    }
                    break;
                    
                case "sethome":
                    if (args.length == 1) {
                        // Suggest common home names
                        List<String> suggestions = List.of("home", "base", "house", "castle", "farm", "mine", "shop");
                        String input = args[0].toLowerCase();
                        
                        completions = suggestions.stream()
                            .filter(name -> name.toLowerCase().startsWith(input))
                            .collect(Collectors.toList());
                        
                        // Also include existing homes
                        try {
                            // This lookup has its own try, so if it fails the player still gets
                            // the fixed suggestions instead of an empty list.
                            List<String> existingHomes = homeManager.getPlayerHomeNames(player.getUniqueId()).get();
                            existingHomes.stream()
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .forEach(completions::add);
                        } catch (Exception e) {
                            // Ignore if we can't get existing homes
                        }
                        
                        // Remove duplicates and sort
                        completions = completions.stream()
                            .distinct()
                            .sorted()
                            .collect(Collectors.toList());
                    }
                    break;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error in tab completion for " + command.getName() + ": " + e.getMessage());
            // Return empty list on error
            return new ArrayList<>();
        }
        
        return completions;
    }
    
    /**
     * Maps each command name to a PermissionManager check, and any unlisted name returns true.
     * HomeSweetHome attaches this completer only to home, sethome and delhome, so the other cases
     * are not reached through that registration.
     */
    private boolean hasCommandPermission(Player player, String commandName) {
        switch (commandName.toLowerCase()) {
            case "home":
            case "homes":
                return plugin.getPermissionManager().canUseHomes(player);
                
            case "sethome":
                return plugin.getPermissionManager().canSetHomes(player);
                
            case "delhome":
                return plugin.getPermissionManager().canDeleteHomes(player);
                
            case "bed":
                return plugin.getPermissionManager().canUseBed(player);
                
            case "homegui":
                return plugin.getPermissionManager().canUseGUI(player);
                
            case "homeadmin":
            case "hometp":
            case "homeset":
            case "homestats":
                return plugin.getPermissionManager().isAdmin(player);
                
            default:
                return true; // Default to allowing unknown commands
        }
    }
}
