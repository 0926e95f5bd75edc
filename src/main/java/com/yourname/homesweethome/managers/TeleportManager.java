/*
 * Runs delayed teleports to a saved home or to a player's bed or world spawn. Each request must
 * first pass permission, in-progress and cooldown checks; home requests must also pass validity,
 * disabled-world and affordability checks. A delayed request is stored per player along with a
 * repeating one-second task that plays tick sounds and, at zero, calls the same perform method an
 * instant teleport uses. Movement, damage, quit, shutdown and a five-second cleanup sweep end a
 * pending request by removing it from the active map and cancelling its task, and each tick task
 * stops itself once its request is no longer the stored one. A successful arrival records a
 * cooldown timestamp, charges home teleports when the economy applies, and updates counters read
 * by getStatistics.
 */
package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.data.Home;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages teleportation countdowns, cooldowns, and movement detection.
 * Handles both home and bed teleportation with permission bypass support.
 */
public class TeleportManager implements Listener {

    private final HomeSweetHome plugin;
    private final HomeManager homeManager;
    private final ConfigManager configManager;
    private final MessageManager messageManager;

    // Active teleportation tracking
    private final Map<UUID, TeleportRequest> activeTeleports;
    /**
     * Holds the millisecond time of each player's last successful teleport; entries are written
     * only when the configured cooldown is above zero and are never removed per player, only
     * cleared on shutdown.
     */
    private final Map<UUID, Long> teleportCooldowns;
    /**
     * Position captured when a countdown starts; movement is measured against this fixed point
     * rather than the previous move event, so small steps add up toward the threshold.
     */
    private final Map<UUID, Location> lastKnownLocations;

    // Statistics
    private int totalTeleports = 0;
    /**
     * Raised only by cancelTeleport, so quits and cleanup-sweep removals are not counted here.
     */
    private int cancelledTeleports = 0;

    public TeleportManager(HomeSweetHome plugin, HomeManager homeManager, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.homeManager = homeManager;
        this.configManager = configManager;
        this.messageManager = messageManager;

        // Concurrent maps let cancelAllTeleports remove entries through cancelTeleport while
        // iterating the key set, without a ConcurrentModificationException.
        this.activeTeleports = new ConcurrentHashMap<>();
        this.teleportCooldowns = new ConcurrentHashMap<>();
        this.lastKnownLocations = new ConcurrentHashMap<>();
    }

    /**
     * Initialize the TeleportManager
     */
    public boolean initialize() {
        // Returns false only if scheduling the cleanup timer throws; the caller gets the flag, not
        // the exception.
        try {
            plugin.getLogger().info("Initializing teleport manager...");

            // Start cleanup task
            startCleanupTask();

            plugin.getLogger().info("Teleport manager initialized successfully!");
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize TeleportManager: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Start cleanup task to remove old teleport data
     */
    private void startCleanupTask() {
        // At 20 ticks per second, the 100-tick first delay and period run the sweep every five
        // seconds on the server thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                cleanupExpiredTeleports();
            }
        }.runTaskTimer(plugin, 100L, 100L); // Every 5 seconds
    }

    /**
     * Teleport player to a home
     */
    public void teleportToHome(Player player, Home home) {
        // Checks run in a fixed order, and the first failing one sends its message and returns, so
        // a player without permission never sees a cooldown message; cooldown and delay each have
        // their own bypass permission.
        UUID playerUUID = player.getUniqueId();
        PermissionManager permissionManager = plugin.getPermissionManager();

        // Check permissions
        if (!permissionManager.canUseHomes(player)) {
            messageManager.sendMessage(player, "no-permission");
            return;
        }

        // Check if already teleporting
        if (activeTeleports.containsKey(playerUUID)) {
            messageManager.sendMessage(player, "teleport.already-teleporting");
            return;
        }

        // Check cooldown (with permission bypass)
        if (isOnCooldown(player) && !permissionManager.canBypassCooldown(player)) {
            long remaining = getRemainingCooldown(player);
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("time", String.valueOf(remaining));
            messageManager.sendMessage(player, "teleport.cooldown-active", placeholders);
            return;
        }

        // Check if home location is valid
        if (!home.isValid()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", home.getName());
            messageManager.sendMessage(player, "home.teleport-unsafe", placeholders);
            return;
        }

        // Check if world is disabled
        if (isWorldDisabled(home.getWorldName())) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("world", home.getWorldName());
            messageManager.sendMessage(player, "home.teleport-world-disabled", placeholders);
            return;
        }

        // Even a valid home in an enabled world can yield no Location, in which case the failure
        // message names the home.
        Location destination = home.getLocation();
        if (destination == null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", home.getName());
            messageManager.sendMessage(player, "home.teleport-failed", placeholders);
            return;
        }

        // Check economy requirements; the cost is withdrawn on arrival
        EconomyManager economyManager = plugin.getEconomyManager();
        // Only affordability is checked here; the charge happens in performTeleport after a
        // successful teleport, with no second affordability check in this class before it.
        if (paysForTeleport(player) && !economyManager.canAffordTeleport(player)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("cost", economyManager.formatMoney(economyManager.getTeleportCost()));
            placeholders.put("action", "teleport home");
            messageManager.sendMessage(player, "economy.insufficient-funds", placeholders);
            return;
        }

        // Check if player can bypass delay
        if (permissionManager.canBypassDelay(player) || configManager.getTeleportDelay() <= 0) {
            // A delay of zero or less, or the bypass permission, skips the countdown and teleports
            // at once; performTeleport still runs its safety check.
            performTeleport(player, destination, home);
        } else {
            startTeleportCountdown(player, destination, home);
        }
    }

    /**
     * Teleport player to their bed or spawn
     */
    public void teleportToBed(Player player) {
        // Unlike home teleports, no economy, validity, safety or disabled-world check is made on
        // this path.
        UUID playerUUID = player.getUniqueId();
        PermissionManager permissionManager = plugin.getPermissionManager();

        // Check permissions
        if (!permissionManager.canUseBed(player)) {
            messageManager.sendMessage(player, "no-permission");
            return;
        }

        // Check if already teleporting
        if (activeTeleports.containsKey(playerUUID)) {
            messageManager.sendMessage(player, "teleport.already-teleporting");
            return;
        }

        // Check cooldown (with permission bypass)
        if (isOnCooldown(player) && !permissionManager.canBypassCooldown(player)) {
            long remaining = getRemainingCooldown(player);
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("time", String.valueOf(remaining));
            messageManager.sendMessage(player, "teleport.cooldown-active", placeholders);
            return;
        }

        // Get bed or spawn location
        Location destination = getBedOrSpawnLocation(player);
        // A null from getBedOrSpawnLocation, such as for a player with no respawn point, falls
        // back to the current world's spawn.
        if (destination == null) {
            destination = player.getWorld().getSpawnLocation();
        }

        if (destination == null) {
            messageManager.sendMessage(player, "bed.no-spawn");
            return;
        }

        // Check if player can bypass delay
        if (permissionManager.canBypassDelay(player) || configManager.getTeleportDelay() <= 0) {
            performBedTeleport(player, destination);
        } else {
            startBedTeleportCountdown(player, destination);
        }
    }

    /**
     * Start teleport countdown for a home
     */
    private void startTeleportCountdown(Player player, Location destination, Home home) {
        // Stores the request before scheduling its task and attaches the task afterwards; the
        // cancel paths therefore check getCountdownTask for null.
        UUID playerUUID = player.getUniqueId();
        int delay = configManager.getTeleportDelay();

        // Store initial location for movement detection
        lastKnownLocations.put(playerUUID, player.getLocation().clone());

        // Create teleport request
        TeleportRequest request = new TeleportRequest(player, destination, home, TeleportType.HOME);
        // Putting the request replaces any earlier one for this player, and the tick task below
        // compares by identity so an older task stops itself.
        activeTeleports.put(playerUUID, request);

        // Send countdown start message
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("time", String.valueOf(delay));
        messageManager.sendMessage(player, "teleport.countdown-start", placeholders);

        // Play countdown start sound
        if (configManager.getBoolean("settings.sounds.enabled", true)) {
            String soundName = configManager.getString("settings.sounds.countdown-sound", "BLOCK_NOTE_BLOCK_PLING");
            playSound(player, soundName);
        }

        // Start countdown task
        BukkitTask countdownTask = new BukkitRunnable() {
            // Example with a delay of 3: the start sound plays now, the ticks at 1 s and 2 s play
            // sounds and count 2 down to 0, and the tick at 3 s teleports, so arrival comes delay
            // seconds after the request.
            int remaining = delay - 1;

            @Override
            public void run() {
                // Check if teleport was cancelled
                TeleportRequest currentRequest = activeTeleports.get(playerUUID);
                // Stops when the request was removed by a cancel, quit, cleanup sweep or completed
                // teleport, or replaced by a newer one.
                if (currentRequest == null || currentRequest != request) {
                    this.cancel();
                    return;
                }

                if (remaining <= 0) {
                    // Perform teleportation
                    performTeleport(player, destination, home);
                    this.cancel();
                } else {
                    // Play countdown tick sound
                    if (configManager.getBoolean("settings.sounds.enabled", true)) {
                        String soundName = configManager.getString("settings.sounds.countdown-sound", "BLOCK_NOTE_BLOCK_PLING");
                        playSound(player, soundName);
                    }
                    remaining--;
                }
            }
        }.runTaskTimer(plugin, 20L, 20L); // Every second

        request.setCountdownTask(countdownTask);
    }

    /**
     * Start teleport countdown for bed/spawn
     */
    private void startBedTeleportCountdown(Player player, Location destination) {
        // Mirrors the home countdown with a null home and the BED type; timing follows the same
        // delay arithmetic.
        UUID playerUUID = player.getUniqueId();
        int delay = configManager.getTeleportDelay();

        // Store initial location for movement detection
        lastKnownLocations.put(playerUUID, player.getLocation().clone());

        // Create teleport request
        TeleportRequest request = new TeleportRequest(player, destination, null, TeleportType.BED);
        activeTeleports.put(playerUUID, request);

        // Send countdown start message
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("time", String.valueOf(delay));
        messageManager.sendMessage(player, "teleport.countdown-start", placeholders);

        // Play countdown start sound
        if (configManager.getBoolean("settings.sounds.enabled", true)) {
            String soundName = configManager.getString("settings.sounds.countdown-sound", "BLOCK_NOTE_BLOCK_PLING");
            playSound(player, soundName);
        }

        // Start countdown task
        BukkitTask countdownTask = new BukkitRunnable() {
            int remaining = delay - 1;

            @Override
            public void run() {
                // Check if teleport was cancelled
                TeleportRequest currentRequest = activeTeleports.get(playerUUID);
                if (currentRequest == null || currentRequest != request) {
                    this.cancel();
                    return;
                }

                if (remaining <= 0) {
                    // Perform teleportation
                    performBedTeleport(player, destination);
                    this.cancel();
                } else {
                    // Play countdown tick sound
                    if (configManager.getBoolean("settings.sounds.enabled", true)) {
                        String soundName = configManager.getString("settings.sounds.countdown-sound", "BLOCK_NOTE_BLOCK_PLING");
                        playSound(player, soundName);
                    }
                    remaining--;
                }
            }
        }.runTaskTimer(plugin, 20L, 20L); // Every second

        request.setCountdownTask(countdownTask);
    }

    /**
     * Perform actual teleportation to home
     */
    private void performTeleport(Player player, Location destination, Home home) {
        // Removes the request and stops its countdown first, so the player no longer counts as
        // teleporting whether or not the safety check or teleport succeeds.
        UUID playerUUID = player.getUniqueId();

        // Remove from active teleports
        TeleportRequest request = activeTeleports.remove(playerUUID);
        if (request != null && request.getCountdownTask() != null) {
            request.getCountdownTask().cancel();
        }

        // Remove from location tracking
        lastKnownLocations.remove(playerUUID);

        // Final safety check
        if (!isSafeLocation(destination)) {
            // The safety check runs at arrival rather than at request time, so a home that became
            // unsafe during the countdown is refused without any charge or cooldown.
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", home.getName());
            messageManager.sendMessage(player, "home.teleport-unsafe", placeholders);
            return;
        }

        // Teleport player
        boolean success = player.teleport(destination);

        if (success) {
            // The charge, usage update and cooldown follow only a teleport that Bukkit reports as
            // successful; a failed one leaves the player free to retry at once.
            if (paysForTeleport(player)) {
                plugin.getEconomyManager().processHomeTeleportCost(player);
            }

            // Update home usage statistics
            homeManager.updateHomeUsage(playerUUID, home.getName());

            // Set cooldown
            setCooldown(player);

            // Send success message
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", home.getName());
            messageManager.sendMessage(player, "home.teleport-success", placeholders);

            // Play teleport sound
            if (configManager.getBoolean("settings.sounds.enabled", true)) {
                String soundName = configManager.getString("settings.sounds.teleport-sound", "ENTITY_ENDERMAN_TELEPORT");
                playSound(player, soundName);
            }

            // Shared with bed arrivals; getStatistics treats this counter as completed teleports.
            totalTeleports++;

            if (configManager.getBoolean("debug.log-teleports", false)) {
                plugin.getLogger().info("Player " + player.getName() + " teleported to home: " + home.getName());
            }

        } else {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", home.getName());
            messageManager.sendMessage(player, "home.teleport-failed", placeholders);
        }
    }

    /**
     * Perform actual teleportation to bed/spawn
     */
    private void performBedTeleport(Player player, Location destination) {
        // Same cleanup order as performTeleport, but without the safety check, charge or usage
        // update.
        UUID playerUUID = player.getUniqueId();

        // Remove from active teleports
        TeleportRequest request = activeTeleports.remove(playerUUID);
        if (request != null && request.getCountdownTask() != null) {
            request.getCountdownTask().cancel();
        }

        // Remove from location tracking
        lastKnownLocations.remove(playerUUID);

        // Teleport player
        boolean success = player.teleport(destination);

        if (success) {
            // Set cooldown
            setCooldown(player);

            // Send appropriate message
            Location playerBedLocation = getBedOrSpawnLocation(player);
            // The bed location is looked up again after arrival, and the bed message is sent only
            // when the destination equals it and is not also the world spawn; a teleport that fell
            // back to spawn gets the spawn message.
            if (destination.equals(playerBedLocation) && !destination.equals(player.getWorld().getSpawnLocation())) {
                messageManager.sendMessage(player, "bed.teleport-success");
            } else {
                messageManager.sendMessage(player, "bed.teleport-spawn");
            }

            // Play teleport sound
            if (configManager.getBoolean("settings.sounds.enabled", true)) {
                String soundName = configManager.getString("settings.sounds.teleport-sound", "ENTITY_ENDERMAN_TELEPORT");
                playSound(player, soundName);
            }

            totalTeleports++;

        } else {
            // A failed bed or spawn teleport sends the not-found message and sets no cooldown.
            messageManager.sendMessage(player, "bed.not-found");
        }
    }

    /**
     * Cancel active teleport for a player
     */
    public void cancelTeleport(Player player, String reason) {
        // Does nothing when the player has no pending request, so move events after the first
        // cancel send no further messages.
        UUID playerUUID = player.getUniqueId();
        TeleportRequest request = activeTeleports.remove(playerUUID);

        // When a request exists, its task is stopped, its start position dropped, a message whose
        // key is the prefix plus the reason is sent (for example
        // teleport.countdown-cancelled-damage), a sound plays and the cancel counter rises.
        if (request != null) {
            // Cancel countdown task
            if (request.getCountdownTask() != null) {
                request.getCountdownTask().cancel();
            }

            // Remove from location tracking
            lastKnownLocations.remove(playerUUID);

            // Send cancellation message
            messageManager.sendMessage(player, "teleport.countdown-cancelled-" + reason);

            // Play cancellation sound
            if (configManager.getBoolean("settings.sounds.enabled", true)) {
                String soundName = configManager.getString("settings.sounds.error-sound", "ENTITY_VILLAGER_NO");
                playSound(player, soundName);
            }

            cancelledTeleports++;
        }
    }

    /**
     * Cancel all active teleports (for shutdown)
     */
    public void cancelAllTeleports() {
        // Each online player goes through cancelTeleport and gets the shutdown message; requests
        // of players no longer online are removed by the clear below, and their tick tasks then
        // find no request and stop.
        for (UUID playerUUID : activeTeleports.keySet()) {
            Player player = plugin.getServer().getPlayer(playerUUID);
            if (player != null) {
                cancelTeleport(player, "shutdown");
            }
        }
        activeTeleports.clear();
        lastKnownLocations.clear();
    }

    /**
     * Home teleports cost money only with the economy enabled and without a cost bypass
     */
    private boolean paysForTeleport(Player player) {
        // Both conditions must hold. This is evaluated before the countdown and again at arrival,
        // so the state at arrival decides whether a charge is made.
        return plugin.getEconomyManager().isEnabled() && !plugin.getPermissionManager().canBypassCost(player);
    }

    /**
     * Check if a player has a teleport counting down
     */
    public boolean isTeleporting(Player player) {
        return activeTeleports.containsKey(player.getUniqueId());
    }

    /**
     * Check if a player is on teleport cooldown
     */
    public boolean isOnCooldown(Player player) {
        // Example: with a 5-second cooldown and a teleport recorded 3200 ms ago, 3200 < 5000, so
        // the player is still on cooldown; the length is read from config on each call, so
        // changing it affects existing entries.
        UUID playerUUID = player.getUniqueId();

        if (!teleportCooldowns.containsKey(playerUUID)) {
            return false;
        }

        long lastTeleport = teleportCooldowns.get(playerUUID);
        long cooldownDuration = configManager.getTeleportCooldown() * 1000L; // Convert to milliseconds

        return System.currentTimeMillis() - lastTeleport < cooldownDuration;
    }

    /**
     * Get remaining cooldown time for a player in seconds
     */
    public long getRemainingCooldown(Player player) {
        UUID playerUUID = player.getUniqueId();

        if (!teleportCooldowns.containsKey(playerUUID)) {
            return 0;
        }

        long lastTeleport = teleportCooldowns.get(playerUUID);
        long cooldownDuration = configManager.getTeleportCooldown() * 1000L;
        // Continuing that example, 1800 ms remain and (1800 + 999) / 1000 gives 2 seconds; a
        // negative remainder is clamped to 0.
        long remaining = cooldownDuration - (System.currentTimeMillis() - lastTeleport);

        // Rounded up, so a player who is still waiting is never told zero seconds
        return Math.max(0, (remaining + 999) / 1000);
    }

    /**
     * Set cooldown for a player
     */
    public void setCooldown(Player player) {
        // With a cooldown of zero or less nothing is stored, and any existing entry never counts
        // as active because the elapsed time cannot be below zero milliseconds.
        int cooldownSeconds = configManager.getTeleportCooldown();
        if (cooldownSeconds > 0) {
            teleportCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * Check if a world is disabled for teleportation
     */
    private boolean isWorldDisabled(String worldName) {
        // List contains uses equals, so the world name must match a configured entry exactly,
        // including case.
        return configManager.getStringList("settings.disabled-worlds").contains(worldName);
    }

    /**
     * Check if location is safe for teleportation
     */
    private boolean isSafeLocation(Location location) {
        return homeManager.isSafeLocation(location);
    }

    /**
     * Play sound to player
     */
    private void playSound(Player player, String soundName) {
        try {
            // valueOf needs the exact enum constant name; an unknown name is only logged, so a bad
            // sound setting never stops a teleport or countdown.
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound name: " + soundName);
        }
    }

    /**
     * Handle player movement to cancel teleports
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Returns early for players with no pending request, before any config is read, since move
        // events fire constantly.
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        if (!activeTeleports.containsKey(playerUUID)) {
            return;
        }

        // Check if cancel on move is enabled
        if (!configManager.shouldCancelOnMove()) {
            return;
        }

        Location lastLocation = lastKnownLocations.get(playerUUID);
        if (lastLocation == null) {
            return;
        }

        // Check movement threshold
        double threshold = configManager.getDouble("settings.advanced.teleport-warmup-movement-threshold", 0.1);
        // Distance is measured from the countdown start, so with the default 0.1 threshold even a
        // small step cancels; turning the head alone leaves the distance at zero and does not
        // cancel.
        if (event.getTo().distance(lastLocation) > threshold) {
            cancelTeleport(player, "move");
        }
    }

    /**
     * Handle player damage to cancel teleports
     */
    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        // When enabled, any damage to a player with a pending request cancels it, whatever the
        // cause or amount.
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();
        UUID playerUUID = player.getUniqueId();

        if (!activeTeleports.containsKey(playerUUID)) {
            return;
        }

        // Check if cancel on damage is enabled
        if (!configManager.shouldCancelOnDamage()) {
            return;
        }

        cancelTeleport(player, "damage");
    }

    /**
     * Handle player quit to cleanup teleport data
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Unlike cancelTeleport, this sends nothing and leaves the cancel counter unchanged; the
        // cooldown entry is kept, so rejoining does not reset it.
        UUID playerUUID = event.getPlayer().getUniqueId();

        // Cancel any active teleport
        TeleportRequest request = activeTeleports.remove(playerUUID);
        if (request != null && request.getCountdownTask() != null) {
            request.getCountdownTask().cancel();
        }

        // Cleanup tracking data
        lastKnownLocations.remove(playerUUID);
    }

    /**
     * Cleanup expired teleport data
     */
    public void cleanupExpiredTeleports() {
        // Removes requests more than 60000 ms old and stops their tasks without a message; because
        // the sweep runs every five seconds, removal comes 60 to 65 seconds after a request
        // started, so a configured delay beyond that never completes.
        long currentTime = System.currentTimeMillis();
        long maxAge = 60000; // 1 minute

        activeTeleports.entrySet().removeIf(entry -> {
            TeleportRequest request = entry.getValue();
            if (currentTime - request.getStartTime() > maxAge) {
                if (request.getCountdownTask() != null) {
                    request.getCountdownTask().cancel();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Get teleport statistics
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("activeTeleports", activeTeleports.size());
        // Counts every player with a stored timestamp, including those whose cooldown has already
        // run out.
        stats.put("playersOnCooldown", teleportCooldowns.size());
        stats.put("totalTeleports", totalTeleports);
        stats.put("cancelledTeleports", cancelledTeleports);

        // totalTeleports counts the completed ones only, so the rate is completed of all that ended
        if (totalTeleports + cancelledTeleports > 0) {
            // Example: 9 completed and 1 cancelled gives 9 / 10 * 100 = 90.0%; the key is left out
            // while both counters are zero, which avoids dividing by zero.
            double successRate = ((double) totalTeleports / (totalTeleports + cancelledTeleports)) * 100;
            stats.put("successRate", String.format("%.1f%%", successRate));
        }

        return stats;
    }

    /**
     * Shutdown the TeleportManager
     */
    public void shutdown() {
        // Pending requests are cancelled with messages before cooldowns are cleared, leaving every
        // map empty.
        cancelAllTeleports();
        teleportCooldowns.clear();
        plugin.getLogger().info("TeleportManager shutdown complete.");
    }

    /**
     * Get player's bed/spawn location
     */
    private Location getBedOrSpawnLocation(Player player) {
        // getRespawnLocation is tried first and may return null, which teleportToBed turns into
        // the world spawn; on servers lacking that method the NoSuchMethodError leads to the older
        // bed lookup, falling back to the world spawn.
        try {
            // Try the respawn location method first
            return player.getRespawnLocation();
        } catch (NoSuchMethodError e) {
            // Fallback for server versions without getRespawnLocation
            Location bedLocation = player.getBedSpawnLocation();
            if (bedLocation != null) {
                return bedLocation;
            }
            return player.getWorld().getSpawnLocation();
        }
    }

    /**
     * Inner class for teleport requests
     */
    private static class TeleportRequest {
        private final Player player;
        private final Location destination;
        private final Home home; // null for bed teleports
        private final TeleportType type;
        /**
         * Creation time in milliseconds, read by the cleanup sweep to age out requests.
         */
        private final long startTime;
        /**
         * Not final because the timer is scheduled after the request is stored in the active map.
         */
        private BukkitTask countdownTask;

        public TeleportRequest(Player player, Location destination, Home home, TeleportType type) {
            this.player = player;
            this.destination = destination;
            this.home = home;
            this.type = type;
            this.startTime = System.currentTimeMillis();
        }

        // Getters
        public Player getPlayer() { return player; }
        public Location getDestination() { return destination; }
        public Home getHome() { return home; }
        public TeleportType getType() { return type; }
        public long getStartTime() { return startTime; }
        public BukkitTask getCountdownTask() { return countdownTask; }

        public void setCountdownTask(BukkitTask countdownTask) {
            this.countdownTask = countdownTask;
        }
    }

    /**
     * Enum for teleport types
     */
    private enum TeleportType {
        HOME, BED
    }
}
