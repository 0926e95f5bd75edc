/*
 * Reads the update address from config, and with none set returns without scheduling anything.
 * Otherwise an asynchronous task fetches the first line of the response and compares it with the
 * plugin's own version through isNewer. It then logs either the update.available message, with
 * {current} and {latest} filled in, or an up-to-date line. Every exception inside the task ends as
 * one warning, so start-up is never interrupted.
 */
package com.yourname.homesweethome.util;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.managers.MessageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Bukkit;

/**
 * Reads the newest version, the first line of the body at settings.metrics.update-url, off the main
 * thread and logs whether it is newer than the running one. Any failure is only logged.
 */
public class UpdateChecker {

    private final HomeSweetHome plugin;
    private final MessageManager messageManager;

    public UpdateChecker(HomeSweetHome plugin, MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }

    public void checkForUpdates() {
        // The "" default makes a missing key behave the same as an empty one.
        String address = plugin.getConfigManager().getString("settings.metrics.update-url", "");
        if (address.isEmpty()) {
            plugin.getLogger().info("Update check skipped: settings.metrics.update-url is not set");
            return;
        }
        // Runs on a scheduler worker thread so that waiting on the network cannot stall server
        // ticks; logging and message lookup also happen on that thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URLConnection connection = new URL(address).openConnection();
                // Connect and read each wait at most 5000 ms before throwing, which the catch
                // below logs.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                String latest;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // An empty body makes readLine() return null, so trim() throws and the check
                    // ends as a logged warning.
                    latest = reader.readLine().trim();
                }
                String current = plugin.getDescription().getVersion();
                if (isNewer(latest, current)) {
                    plugin.getLogger().info(messageManager.replacePlaceholders(messageManager.getMessage("update.available"),
                        Map.of("current", current, "latest", latest)));
                } else {
                    plugin.getLogger().info("HomeSweetHome is up to date (" + current + ")");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates: " + e);
            }
        });
    }

    /**
     * Compares the numbers of two versions part by part, so 1.10.0 is newer than 1.9.2.
     */
    private boolean isNewer(String latest, String current) {
        // Splits on runs of non-digits, so "1.10.0" gives [1, 10, 0]. A leading non-digit such as
        // "v1.2" yields an empty first part, which counts as 0.
        String[] latestParts = latest.split("\\D+");
        String[] currentParts = current.split("\\D+");
        // A missing part counts as 0, so "1.2" and "1.2.0" compare equal. With "1.2.0" against
        // "1.0.0", part 0 ties at 1 and part 1 gives 2 > 0, so the result is true.
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            long latestPart = i < latestParts.length && !latestParts[i].isEmpty() ? Long.parseLong(latestParts[i]) : 0;
            long currentPart = i < currentParts.length && !currentParts[i].isEmpty() ? Long.parseLong(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        // Every part was equal, so the latest version is not newer.
        return false;
    }
}
