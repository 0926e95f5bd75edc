/*
 * Routes one root command to the sub-command executors it builds, and supplies tab completion for
 * that command. With no arguments, a player is sent to the GUI, then to the home command, then to
 * help, depending on permissions; the console always gets help. Otherwise the first argument picks
 * a sub-command by name or alias, ignoring case. hasPermission checks it, and the remaining
 * arguments go to the sub-command together with a synthetic Command that carries the canonical
 * name. Tab completion suggests the sub-command names the player may use and hands later arguments
 * to HomeTabCompleter. Help lists only the entries the player is allowed to use.
 */
package com.yourname.homesweethome.commands;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.managers.MessageManager;
import com.yourname.homesweethome.managers.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Main command handler that manages all HomeSweetHome sub-commands
 */
public class MainCommand implements CommandExecutor, TabCompleter {
    
    private final HomeSweetHome plugin;
    private final PermissionManager permissionManager;
    private final MessageManager messageManager;
    
    // Sub-command executors
    private final HomeCommand homeCommand;
    /**
     * Each sub-command executor is created once in the constructor and reused for every dispatch
     * through this handler.
     */
    private final SetHomeCommand setHomeCommand;
    private final DelHomeCommand delHomeCommand;
    private final HomesCommand homesCommand;
    private final BedCommand bedCommand;
    private final HomeGUICommand homeGUICommand;
    
    // Tab completer
    private final HomeTabCompleter tabCompleter;
    
    /**
     * The managers are read from the plugin here, and the sub-command constructors read them as
     * well, so the plugin must have its managers ready before this handler is built.
     */
    public MainCommand(HomeSweetHome plugin) {
        this.plugin = plugin;
        this.permissionManager = plugin.getPermissionManager();
        this.messageManager = plugin.getMessageManager();
        
        // Initialize sub-commands
        this.homeCommand = new HomeCommand(plugin);
        this.setHomeCommand = new SetHomeCommand(plugin);
        this.delHomeCommand = new DelHomeCommand(plugin);
        this.homesCommand = new HomesCommand(plugin);
        this.bedCommand = new BedCommand(plugin);
        this.homeGUICommand = new HomeGUICommand(plugin);
        
        // Initialize tab completer
        this.tabCompleter = new HomeTabCompleter(plugin);
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // If no arguments, open GUI, run the home command or show help
        if (args.length == 0) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                
                // If player can use GUI, open it
                if (permissionManager.canUseGUI(player)) {
                    // The GUI and home commands receive the original command and the empty
                    // argument array unchanged.
                    return homeGUICommand.onCommand(sender, command, label, args);
                }
                // If player can use basic homes commands, fall back to the home command
                else if (permissionManager.canUseHomes(player)) {
                    return homeCommand.onCommand(sender, command, label, args);
                }
                // Otherwise show help
                else {
                    showHelp(sender);
                    return true;
                }
            } else {
                // Console - show help
                showHelp(sender);
                return true;
            }
        }
        
        // Lowercasing makes "SH" and "sh" match the same case. For args [SetHome, base, my,
        // house], subCommand is "sethome" and subArgs is [base, my, house].
        String subCommand = args[0].toLowerCase();
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
        
        switch (subCommand) {
            case "home":
            case "h":
                // A denied sub-command returns true, and this class sends no message for it.
                if (!hasPermission(sender, "home")) return true;
                // The synthetic command carries the canonical name, so the executor sees "home"
                // whether the player typed "home" or "h". The root label is passed on unchanged.
                return homeCommand.onCommand(sender, createFakeCommand("home"), label, subArgs);
                
            case "sethome":
            case "sh":
                if (!hasPermission(sender, "sethome")) return true;
                return setHomeCommand.onCommand(sender, createFakeCommand("sethome"), label, subArgs);
                
            case "delhome":
            case "dh":
            case "removehome":
                if (!hasPermission(sender, "delhome")) return true;
                return delHomeCommand.onCommand(sender, createFakeCommand("delhome"), label, subArgs);
                
            case "homes":
            case "list":
            case "homelist":
                if (!hasPermission(sender, "homes")) return true;
                // "list" and "homelist" run the same executor and permission check as "homes".
                return homesCommand.onCommand(sender, createFakeCommand("homes"), label, subArgs);
                
            case "bed":
            case "spawn":
                if (!hasPermission(sender, "bed")) return true;
                return bedCommand.onCommand(sender, createFakeCommand("bed"), label, subArgs);
                
            case "gui":
            case "homegui":
            case "hgui":
                if (!hasPermission(sender, "homegui")) return true;
                // All three GUI aliases are checked under the "homegui" key, which hasPermission
                // maps to canUseGUI.
                return homeGUICommand.onCommand(sender, createFakeCommand("homegui"), label, subArgs);
                
            case "help":
            case "?":
                showHelp(sender);
                return true;
                
            // An unknown sub-command shows help, as "help" does, and returns true so Bukkit prints
            // no usage text.
            default:
                showHelp(sender);
                return true;
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Non-player senders get an empty suggestion list for every argument position.
        if (!(sender instanceof Player)) {
            return completions;
        }
        
        Player player = (Player) sender;
        
        if (args.length == 1) {
            // First argument - suggest sub-commands
            List<String> subCommands = new ArrayList<>();
            
            if (permissionManager.canUseHomes(player)) {
                // Only canonical names are suggested; aliases such as "sh" or "list" never appear.
                subCommands.addAll(Arrays.asList("home", "homes"));
            }
            
            if (permissionManager.canSetHomes(player)) {
                subCommands.add("sethome");
            }
            
            if (permissionManager.canDeleteHomes(player)) {
                subCommands.add("delhome");
            }
            
            if (permissionManager.canUseBed(player)) {
                subCommands.add("bed");
            }
            
            if (permissionManager.canUseGUI(player)) {
                subCommands.add("gui");
            }
            
            // "help" is suggested regardless of permissions, matching hasPermission, which always
            // allows it.
            subCommands.add("help");
            
            // A prefix filter: with input "se" and sethome allowed, the result is [sethome]. An
            // empty input matches every allowed name.
            String input = args[0].toLowerCase();
            completions = subCommands.stream()
                    .filter(cmd -> cmd.startsWith(input))
                    .collect(Collectors.toList());
                    
        } else if (args.length > 1) {
            // Delegate to specific tab completers
            String subCommand = args[0].toLowerCase();
            String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
            
            // The raw first argument is passed through, and hasPermission only recognises
            // canonical names and "gui". Aliases such as "sh" or "list" therefore fall to its
            // default case, and the empty list is returned.
            Command fakeCommand = createFakeCommand(subCommand);
            if (fakeCommand != null && hasPermission(sender, subCommand)) {
                // HomeTabCompleter receives the arguments after the sub-command, so its index 0 is
                // the first argument of that sub-command.
                return tabCompleter.onTabComplete(sender, fakeCommand, alias, subArgs);
            }
        }
        
        return completions;
    }
    
    /**
     * Check if sender has permission for a specific sub-command
     */
    private boolean hasPermission(CommandSender sender, String subCommand) {
        // Every check passes for non-player senders; HomesCommand and SetHomeCommand reject them
        // on their own.
        if (!(sender instanceof Player)) {
            return true; // Console can use all commands
        }
        
        Player player = (Player) sender;
        
        // Names are matched ignoring case; "help" is always allowed and any unrecognised name is
        // denied.
        switch (subCommand.toLowerCase()) {
            case "home":
            case "homes":
                return permissionManager.canUseHomes(player);
            case "sethome":
                return permissionManager.canSetHomes(player);
            case "delhome":
                return permissionManager.canDeleteHomes(player);
            case "bed":
                return permissionManager.canUseBed(player);
            case "homegui":
            case "gui":
                return permissionManager.canUseGUI(player);
            case "help":
                return true; // Everyone can see help
            default:
                return false;
        }
    }
    
    /**
     * Create a fake command object for delegating to sub-command handlers
     */
    private Command createFakeCommand(String name) {
        // The anonymous Command is never registered, and its execute does nothing but return
        // false; the receiving executors only get its name.
        return new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                return false;
            }
        };
    }
    
    /**
     * Show help message to sender
     */
    private void showHelp(CommandSender sender) {
        // Non-player senders get every help line through sendMessage, with no permission filter.
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "help.header");
            messageManager.sendMessage(sender, "help.home");
            messageManager.sendMessage(sender, "help.sethome");
            messageManager.sendMessage(sender, "help.delhome");
            messageManager.sendMessage(sender, "help.homes");
            messageManager.sendMessage(sender, "help.bed");
            messageManager.sendMessage(sender, "help.homegui");
            messageManager.sendMessage(sender, "help.footer");
            return;
        }
        
        Player player = (Player) sender;
        
        // Send header
        messageManager.sendRawMessage(player, "help.header");
        
        // Send commands based on permissions
        if (permissionManager.canUseHomes(player)) {
            // The home and homes lines share the canUseHomes check, so they always appear
            // together.
            messageManager.sendRawMessage(player, "help.home");
            messageManager.sendRawMessage(player, "help.homes");
        }
        
        if (permissionManager.canSetHomes(player)) {
            messageManager.sendRawMessage(player, "help.sethome");
        }
        
        if (permissionManager.canDeleteHomes(player)) {
            messageManager.sendRawMessage(player, "help.delhome");
        }
        
        if (permissionManager.canUseBed(player)) {
            messageManager.sendRawMessage(player, "help.bed");
        }
        
        if (permissionManager.canUseGUI(player)) {
            messageManager.sendRawMessage(player, "help.homegui");
        }
        
        // Send footer
        messageManager.sendRawMessage(player, "help.footer");
    }
}
