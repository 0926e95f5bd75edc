/*
 * Handles /bed: the console gets an error message, and a player without bed permission gets the
 * no-permission message. Any other player is handed to TeleportManager.teleportToBed. Every path
 * returns true, so Bukkit never prints the command's usage text.
 */
package com.yourname.homesweethome.commands;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.managers.MessageManager;
import com.yourname.homesweethome.managers.PermissionManager;
import com.yourname.homesweethome.managers.TeleportManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BedCommand implements CommandExecutor {
    
    private final HomeSweetHome plugin;
    private final TeleportManager teleportManager;
    private final MessageManager messageManager;
    private final PermissionManager permissionManager;
    
    /**
     * Manager references are copied once here, so this must be constructed after the plugin's
     * managers are set.
     */
    public BedCommand(HomeSweetHome plugin) {
        this.plugin = plugin;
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
        
        if (!permissionManager.canUseBed(player)) {
            messageManager.sendMessage(player, "no-permission");
            return true;
        }
        
        teleportManager.teleportToBed(player);
        return true;
    }
}
