/*
 * Looks up message texts by key through ConfigManager, translates & colour codes, swaps {name}
 * tokens and sends the result to a CommandSender. The prefix starts empty and is read only in
 * initialize(), so initialize() must run before prefixed sends carry it, and a changed prefix in
 * the config needs another initialize(). sendMessage puts the prefix in front of the text;
 * sendRawMessage sends the text alone.
 */
package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * Texts from messages.yml, read through ConfigManager, with {name} placeholders and & colour codes.
 * A key missing from messages.yml shows as the key itself.
 */
public class MessageManager {

    private final HomeSweetHome plugin;
    private final ConfigManager configManager;
    /**
     * Stays empty until initialize() runs.
     */
    private String prefix = "";

    public MessageManager(HomeSweetHome plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public boolean initialize() {
        // Colour codes in the prefix are translated once, here, and then reused by every prefixed
        // send.
        prefix = translateColors(configManager.getMessage("prefix", ""));
        plugin.getLogger().info("Messages loaded successfully!");
        return true;
    }

    public String getMessage(String key) {
        return translateColors(configManager.getMessage(key, key));
    }

    public String getMessage(String key, String placeholder, String value) {
        // Map.of throws NullPointerException if the placeholder or the value is null.
        return replacePlaceholders(getMessage(key), Map.of(placeholder, value));
    }

    public List<String> getMessageList(String key) {
        List<String> lines = new ArrayList<>();
        // Each line gets colour translation only; no placeholders are replaced in lists.
        for (String line : configManager.getMessageList(key)) {
            lines.add(translateColors(line));
        }
        return lines;
    }

    /**
     * Replacement is literal text, not a regex, and follows the map's iteration order. For
     * example, "Home '{home}'" with home=base gives "Home 'base'". A value that itself contains a
     * {token} can be replaced again by a later entry.
     */
    public String replacePlaceholders(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }

    /**
     * Turns &-codes such as &a or &l into the section-sign codes that the client shows as colour.
     */
    public String translateColors(String text) {
        // Only 0-9, a-f, k-o and r in either case are matched, so "&aHi" becomes "§aHi" while "&z"
        // stays as typed; $1 keeps the original letter case.
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    public void sendMessage(CommandSender sender, String key) {
        sendMessage(sender, key, Map.of());
    }

    public void sendMessage(CommandSender sender, String key, String placeholder, String value) {
        sendMessage(sender, key, Map.of(placeholder, value));
    }

    public void sendMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        // Colours are translated before placeholders go in, so & characters inside placeholder
        // values are sent literally.
        sender.sendMessage(prefix + replacePlaceholders(getMessage(key), placeholders));
    }

    public void sendRawMessage(CommandSender sender, String key) {
        sendRawMessage(sender, key, Map.of());
    }

    public void sendRawMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(replacePlaceholders(getMessage(key), placeholders));
    }

    public void shutdown() {
        plugin.getLogger().info("MessageManager shutdown complete.");
    }
}
