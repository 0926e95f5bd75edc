/*
 * Holds one player's home (world, coordinates, facing, times, counters and sharing set) and
 * converts it to and from a plain map. The full constructor stores every value as given. The
 * Location constructor stamps both times with the current clock and starts with zero teleports and
 * empty collections. The Map constructor reads back what serialize() writes. Callers check
 * getInvalidReason() before turning the stored world name into a live Location through
 * getLocation(). updateLastUsed() is the only method that changes lastUsed or teleportCount after
 * construction.
 */
package com.yourname.homesweethome.data;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A named home of one player: where it is, when it was made and last used, and how often it was
 * teleported to. serialize() gives the map that the Map constructor reads back.
 */
public class Home {

    /**
     * Minute precision in the server's default time zone, so the same timestamp prints differently
     * on servers in different zones; one immutable formatter serves every home.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault());

    private final UUID playerUUID;
    private final String name;
    private final String worldName;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final long createdAt;
    /**
     * Not final because updateLastUsed() rewrites it on each use.
     */
    private long lastUsed;
    private final String description;
    private final String category;
    private final boolean isPublic;
    private final boolean isFavorite;
    /**
     * Raised by one in updateLastUsed(); serialize() writes it, so the count survives a reload.
     */
    private int teleportCount;
    /**
     * The full constructor keeps the set it is given, and getSharedWith() returns that same
     * object, so changes made through the getter reach this home and its next serialize().
     */
    private final Set<UUID> sharedWith;
    /**
     * Kept as given; serialize() writes a new map copied from it, so the returned map does not
     * alias this field.
     */
    private final Map<String, Object> customData;

    public Home(UUID playerUUID, String name, String worldName, double x, double y, double z, float yaw, float pitch,
                long createdAt, long lastUsed, String description, String category, boolean isPublic,
                boolean isFavorite, int teleportCount, Set<UUID> sharedWith, Map<String, Object> customData) {
        this.playerUUID = playerUUID;
        this.name = name;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.createdAt = createdAt;
        this.lastUsed = lastUsed;
        this.description = description;
        this.category = category;
        this.isPublic = isPublic;
        this.isFavorite = isFavorite;
        this.teleportCount = teleportCount;
        this.sharedWith = sharedWith;
        this.customData = customData;
    }

    /**
     * A new home at the location, created and last used now.
     */
    public Home(UUID playerUUID, String name, Location location, String description, String category) {
        // The location must carry a world, because its name is read here. The two clock calls are
        // separate, so createdAt and lastUsed can differ by a millisecond.
        this(playerUUID, name, location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
             location.getYaw(), location.getPitch(), System.currentTimeMillis(), System.currentTimeMillis(),
             description, category, false, false, 0, new HashSet<>(), new HashMap<>());
    }

    /**
     * A home from the map that serialize() wrote. Coordinates are required; the other numbers default
     * to 0. customData may come back as a configuration section.
     */
    public Home(Map<String, Object> data) {
        // Passing playerUUID through String.valueOf turns a missing key into "null", which
        // UUID.fromString rejects. x, y and z have no default, so a missing coordinate throws.
        // isPublic and isFavorite are true only for a stored Boolean TRUE; a string "true" reads
        // as false. category falls back to "other" only when the key is absent, not when it is
        // present with a null value.
        this(UUID.fromString(String.valueOf(data.get("playerUUID"))), (String) data.get("name"), (String) data.get("world"),
             ((Number) data.get("x")).doubleValue(), ((Number) data.get("y")).doubleValue(), ((Number) data.get("z")).doubleValue(),
             number(data, "yaw").floatValue(), number(data, "pitch").floatValue(),
             number(data, "createdAt").longValue(), number(data, "lastUsed").longValue(),
             (String) data.get("description"), (String) data.getOrDefault("category", "other"),
             Boolean.TRUE.equals(data.get("isPublic")), Boolean.TRUE.equals(data.get("isFavorite")),
             number(data, "teleportCount").intValue(), readSharedWith(data.get("sharedWith")), readCustomData(data.get("customData")));
    }

    /**
     * Falls back to Integer 0 when the key is absent, so a missing yaw becomes 0.0f. A stored
     * non-number throws ClassCastException.
     */
    private static Number number(Map<String, Object> data, String key) {
        return (Number) data.getOrDefault(key, 0);
    }

    /**
     * Anything that is not a List, null included, gives an empty set. Each entry goes through
     * UUID.fromString, so one malformed entry throws and the whole home fails to load; duplicate
     * entries collapse into one.
     */
    private static Set<UUID> readSharedWith(Object value) {
        Set<UUID> result = new HashSet<>();
        if (value instanceof List<?> list) {
            list.forEach(entry -> result.add(UUID.fromString(String.valueOf(entry))));
        }
        return result;
    }

    /**
     * Nested YAML maps can arrive as a ConfigurationSection. getValues(false) copies only its
     * top-level keys. Any other non-Map value, null included, gives an empty map.
     */
    private static Map<String, Object> readCustomData(Object value) {
        if (value instanceof ConfigurationSection section) {
            return new HashMap<>(section.getValues(false));
        }
        return value instanceof Map<?, ?> map ? new HashMap<>((Map<String, Object>) map) : new HashMap<>();
    }

    /**
     * The LinkedHashMap keeps keys in insertion order, so stored homes list their fields in this
     * order. Yaw and pitch are widened to double; the Map constructor reads them through Number,
     * so float, double or integer all load.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("playerUUID", playerUUID.toString());
        data.put("name", name);
        data.put("world", worldName);
        data.put("x", x);
        data.put("y", y);
        data.put("z", z);
        data.put("yaw", (double) yaw);
        data.put("pitch", (double) pitch);
        data.put("createdAt", createdAt);
        data.put("lastUsed", lastUsed);
        data.put("description", description);
        data.put("category", category);
        data.put("isPublic", isPublic);
        data.put("isFavorite", isFavorite);
        data.put("teleportCount", teleportCount);
        // UUIDs are written as strings because readSharedWith parses each entry with
        // UUID.fromString.
        List<String> shared = new ArrayList<>();
        sharedWith.forEach(uuid -> shared.add(uuid.toString()));
        data.put("sharedWith", shared);
        data.put("customData", new HashMap<>(customData));
        return data;
    }

    /**
     * Whether the stored data can be used: a world name and finite coordinates.
     */
    public boolean isValid() {
        return getInvalidReason() == null;
    }

    /**
     * Why the stored data can't be used, or null when it can.
     */
    public String getInvalidReason() {
        // Checked first, so a home with no world and NaN coordinates reports "no world name".
        if (worldName == null || worldName.isEmpty()) {
            return "no world name";
        }
        // isFinite rejects NaN and both infinities; yaw and pitch are not checked.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return "coordinates are not finite";
        }
        return null;
    }

    /**
     * The location in the loaded world, or null when that world is not loaded.
     */
    public Location getLocation() {
        // Looked up by name on every call, so a world loaded after the home was read is found.
        // Each call builds a new Location.
        World world = Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Records one use: last used now and one more teleport.
     */
    public void updateLastUsed() {
        // Both change together so one call counts exactly one use.
        lastUsed = System.currentTimeMillis();
        teleportCount++;
    }

    /**
     * For example, createdAt 0 formats as "1970-01-01 00:00" when the system zone is UTC.
     */
    public String getFormattedCreatedDate() {
        return DATE_FORMAT.format(Instant.ofEpochMilli(createdAt));
    }

    public String getFormattedLastUsed() {
        return DATE_FORMAT.format(Instant.ofEpochMilli(lastUsed));
    }

    public UUID getPlayerUUID() { return playerUUID; }
    public String getName() { return name; }
    public String getWorldName() { return worldName; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public long getCreatedAt() { return createdAt; }
    public long getLastUsed() { return lastUsed; }
    public String getDescription() { return description; }
    public String getCategory() { return category; }
    public boolean isPublic() { return isPublic; }
    public boolean isFavorite() { return isFavorite; }
    public int getTeleportCount() { return teleportCount; }
    public Set<UUID> getSharedWith() { return sharedWith; }
}
