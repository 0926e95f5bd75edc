/*
 * Handles /homegui: the console gets an error message, and a player without GUI permission gets
 * the no-permission message. Any other player has the home menu opened through
 * GUIManager.openHomeGUI. It always returns true, so Bukkit never shows usage text.
 */
package com.yourname.homesweethome.commands;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.managers.GUIManager;
import com.yourname.homesweethome.managers.MessageManager;
import com.yourname.homesweethome.managers.PermissionManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HomeGUICommand implements CommandExecutor {
    
    private final HomeSweetHome plugin;
    private final GUIManager guiManager;
    private final MessageManager messageManager;
    private final PermissionManager permissionManager;
    
    /**
     * The GUI manager is read once here, so the plugin's managers must already be set when this
     * command is built.
     */
    public HomeGUICommand(HomeSweetHome plugin) {
        this.plugin = plugin;
        this.guiManager = plugin.getGUIManager();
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
        
        if (!permissionManager.canUseGUI(player)) {
            messageManager.sendMessage(player, "no-permission");
            return true;
        }
        
        guiManager.openHomeGUI(player);
        return true;
    }
}
