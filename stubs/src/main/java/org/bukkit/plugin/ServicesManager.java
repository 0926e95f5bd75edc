// Stand-in for the Bukkit API (not the real one): services that plug-ins register for each other.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        registrations.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    public void unregisterAll(Plugin plugin) {
        registrations.values().removeIf(registration -> registration.getPlugin() == plugin);
    }

    /** The registration of that service, or null when no plug-in provides it. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }
}
