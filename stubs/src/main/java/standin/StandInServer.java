// The stand-in server program (not a real Minecraft server): loads the plug-in jar, and the Vault,
// PlaceholderAPI and WorldGuard stand-ins that its start names, ticks the scheduler and runs console
// lines for one player until `stop` or the end of input. Tests drive it in-process through perform.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the plug-ins named from STAND_INS, then the jar's main class, registering their plugin.yml
 * commands with aliases, and enables them in that order. main queues console lines from a daemon
 * thread and ticks the scheduler whenever 50 ms pass with no line. perform echoes a line, then
 * runs it through run's switch of console words or dispatches a leading slash as a command. It
 * then waits for the common pool and async tasks to go quiet, ticks once, waits again, and returns
 * what was printed meanwhile. stop fires the quit event, then disables plug-ins in reverse load
 * order.
 */
public class StandInServer {
    private static final Map<String, Class<? extends JavaPlugin>> STAND_INS =
        Map.of("Vault", Vault.class, "PlaceholderAPI", PlaceholderAPIPlugin.class, "WorldGuard", WorldGuardPlugin.class);

    private final StringBuffer output = new StringBuffer();
    private final Server server;
    private final Player player;
    private volatile boolean stopped;

    public StandInServer(File folder, String playerName, PrintStream out) {
        server = new Server(folder, line -> {
            output.append(line).append('\n');
            out.println(line);
        });
        World world = server.createWorld("world");
        server.createWorld("world_nether");
        player = server.addPlayer(playerName, world);
    }

    public static void main(String[] args) throws Exception {
        // CompletableFuture runs async work on the common pool only when it has two threads or more,
        // and the server waits for that pool to be quiet after each console line.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        if (args.length == 0) {
            System.err.println("Usage: java -jar standin-server.jar <plugin.jar> [Vault] [PlaceholderAPI] [WorldGuard]");
            System.exit(2);
        }
        StandInServer standIn = new StandInServer(new File("server"), System.getProperty("standin.player", "Steve"), System.out);
        ClassLoader pluginLoader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        standIn.start(pluginLoader, List.of(args).subList(1, args.length));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("Console input failed: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (!standIn.stopped) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                standIn.server.getScheduler().tick();
            } else if (!line.isBlank()) {
                standIn.perform(line);
            }
        }
        System.exit(0);
    }

    /** Loads the named stand-ins, then the plug-in whose plugin.yml the class loader holds, and enables them in that order. */
    public void start(ClassLoader pluginLoader, List<String> standIns) throws Exception {
        List<JavaPlugin> loaded = new ArrayList<>();
        for (String name : standIns) {
            Class<? extends JavaPlugin> type = STAND_INS.get(name);
            if (type == null) {
                throw new IllegalArgumentException("No stand-in plug-in named " + name + "; there are " + STAND_INS.keySet());
            }
            loaded.add(load(type, new PluginDescriptionFile(name, "1.0-stand-in", type.getName()), StandInServer.class.getClassLoader()));
        }
        PluginDescriptionFile description;
        try (InputStream in = pluginLoader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The plug-in has no plugin.yml");
            }
            description = new PluginDescriptionFile(in);
        }
        loaded.add(load(Class.forName(description.getMain(), true, pluginLoader).asSubclass(JavaPlugin.class), description, pluginLoader));
        for (JavaPlugin plugin : loaded) {
            server.getPluginManager().enablePlugin(plugin);
        }
        settleAndTick();
    }

    private JavaPlugin load(Class<? extends JavaPlugin> type, PluginDescriptionFile description, ClassLoader loader)
            throws ReflectiveOperationException {
        JavaPlugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.init(server, description, loader);
        description.getCommands().forEach((name, options) -> {
            Object aliases = options.getOrDefault("aliases", List.of());
            server.registerCommand(new PluginCommand(name, plugin,
                aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(String.valueOf(aliases)),
                String.valueOf(options.getOrDefault("usage", ""))));
        });
        server.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    /** Runs one console line, lets its async work finish and one tick pass, and returns what was printed meanwhile. */
    public synchronized String perform(String line) {
        int mark = output.length();
        server.print("> " + line);
        try {
            run(line.stripLeading(), line.trim().split("\\s+"));
        } catch (RuntimeException e) {
            server.print("Could not run '" + line + "': " + e);
        }
        settleAndTick();
        return output.substring(mark);
    }

    public boolean isStopped() {
        return stopped;
    }

    private void run(String line, String[] words) {
        switch (words[0]) {
            case "stop" -> stop();
            case "wait" -> advance(Math.round(Double.parseDouble(words[1]) * 20), true);
            case "skip" -> advance(Long.parseLong(words[1]), false);
            case "move" -> {
                Location to = location(words.length > 4 ? server.getWorld(words[4]) : player.getWorld(), words);
                PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    player.teleport(to);
                }
                server.print(player.getName() + " is at " + player.getLocation());
            }
            case "damage" -> server.getPluginManager().callEvent(new EntityDamageEvent(player));
            case "bed" -> {
                player.setBedSpawnLocation(location(player.getWorld(), words));
                server.print(player.getName() + "'s bed is at " + player.getRespawnLocation());
            }
            case "click" -> {
                Inventory inventory = player.getOpenInventory();
                if (inventory == null) {
                    server.print(player.getName() + " has no inventory open");
                    return;
                }
                ClickType click = words.length > 2 && words[2].equals("right") ? ClickType.RIGHT : ClickType.LEFT;
                server.getPluginManager().callEvent(new InventoryClickEvent(player, inventory, Integer.parseInt(words[1]), click));
            }
            case "close" -> player.closeInventory();
            case "op", "deop" -> {
                player.setOp(words[0].equals("op"));
                server.print(player.getName() + (player.isOp() ? " is op" : " is not op"));
            }
            case "perm" -> {
                player.setPermission(words[1], Boolean.parseBoolean(words[2]));
                server.print(player.getName() + " has " + words[1] + ": " + player.hasPermission(words[1]));
            }
            case "money" -> {
                RegisteredServiceProvider<Economy> economy = server.getServicesManager().getRegistration(Economy.class);
                if (economy == null || !(economy.getProvider() instanceof MemoryEconomy memory)) {
                    server.print("No stand-in economy: start the server with Vault");
                    return;
                }
                if (words.length > 1) {
                    memory.setBalance(player.getName(), Double.parseDouble(words[1]));
                }
                server.print(player.getName() + " has " + memory.getBalance(player.getName()) + " " + memory.currencyNamePlural());
            }
            case "papi" -> {
                if (server.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin api) {
                    server.print(api.setPlaceholders(player, line.substring("papi".length()).trim()));
                } else {
                    server.print("No PlaceholderAPI: start the server with PlaceholderAPI");
                }
            }
            case "tab" -> server.print("Completions: " + server.tabComplete(player, line.substring(line.indexOf('/') + 1)));
            default -> {
                if (!line.startsWith("/") || !server.dispatchCommand(player, line.trim().substring(1))) {
                    server.print("Unknown command or console line: " + line);
                }
            }
        }
    }

    /** The location at the coordinates that follow the line's first word. */
    private static Location location(World world, String[] words) {
        return new Location(world, Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
    }

    /** Lets async work finish, runs one tick for what it scheduled, and lets that finish too. */
    private void settleAndTick() {
        settle();
        server.getScheduler().tick();
        settle();
    }

    /** Lets that many ticks pass: in real time, 20 a second, or at once, each tick's async tasks done before the next. */
    private void advance(long ticks, boolean realTime) {
        long next = System.nanoTime();
        for (long i = 0; i < ticks; i++) {
            if (realTime) {
                next += 50_000_000L;
                LockSupport.parkNanos(next - System.nanoTime());
            }
            server.getScheduler().tick();
            while (!realTime && !server.getScheduler().isAsyncIdle()) {
                LockSupport.parkNanos(1_000_000L);
            }
        }
    }

    /** Waits, ten seconds at most, until the common pool and the scheduler's async tasks are quiet. */
    private void settle() {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            if (ForkJoinPool.commonPool().awaitQuiescence(20, TimeUnit.MILLISECONDS) && server.getScheduler().isAsyncIdle()) {
                return;
            }
            LockSupport.parkNanos(2_000_000L);
        }
    }

    /** The player leaves, then the plug-ins are disabled, the last loaded first. */
    private void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        server.removePlayer(player);
        List<Plugin> plugins = new ArrayList<>(server.getPluginManager().getPlugins());
        Collections.reverse(plugins);
        plugins.forEach(server.getPluginManager()::disablePlugin);
        settle();
        server.print("Server stopped");
    }
}
