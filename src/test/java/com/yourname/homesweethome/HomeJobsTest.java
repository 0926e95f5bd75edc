/*
 * Checks the player's own commands on a fresh server: setting, listing, deleting, teleporting,
 * limits, permissions, disabled worlds, bed teleports and damaged data. Console lines move the
 * player, skip ticks or change permissions between commands. The player starts at 0 64 0, and
 * default settings apply unless config() rewrites them before start().
 */
package com.yourname.homesweethome;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The player's jobs, typed as a player who is not op.
 */
class HomeJobsTest extends ServerTest {

    @Test
    void startsAndWritesItsFiles() throws Exception {
        // start() returns everything that start-up printed, including the ASCII banner.
        String log = start();
        assertTrue(log.contains("|_| |_|\\___/|_| |_| |_|\\___|"), log);
        assertTrue(log.contains("HomeSweetHome has been enabled successfully!"), log);
        assertTrue(Files.exists(dataFolder().resolve("config.yml")));
        assertTrue(Files.exists(dataFolder().resolve("messages.yml")));
    }

    @Test
    void setsAndListsHomes() throws Exception {
        start();
        // Words after the home name become its description.
        String out = run("/sethome base my first base", "move 10 70 -20", "/sethome mine", "/homes");
        assertTrue(out.contains("Home 'base' has been set!"), out);
        assertTrue(out.contains("Home 'mine' has been set!"), out);
        // 6 is the default home limit.
        assertTrue(out.contains("Your homes (2/6)"), out);
        assertTrue(out.contains("base - world 0, 64, 0 my first base"), out);
        assertTrue(out.contains("mine - world 10, 70, -20"), out);
    }

    @Test
    void homesSetWhileOtherSavesRunAreAllKept() throws Exception {
        // Raises the limit so that all 20 homes fit.
        config("default-max-homes: 6", "default-max-homes: 20");
        start();
        run("/homes");
        HomeSweetHome plugin = (HomeSweetHome) Bukkit.getPluginManager().getPlugin("HomeSweetHome");
        Player player = Bukkit.getServer().getOnlinePlayers().iterator().next();
        List<String> names = IntStream.range(0, 20).mapToObj(i -> "home" + i).toList();
        // Wakes the pool's workers, as on a server that has run a while, so that the saves overlap
        IntStream.range(0, 100).parallel().forEach(i -> LockSupport.parkNanos(100_000));
        // Every setHome future is created before any is joined, so the saves can run at the same
        // time; the joins then wait for all 20.
        names.stream().map(name -> plugin.getHomeManager().setHome(player, name, player.getLocation(), "", "other"))
            .toList().forEach(CompletableFuture::join);
        String out = run("/homes");
        assertTrue(out.contains("Your homes (20/20)"), out);
        String file = Files.readString(dataFolder().resolve("data/players/" + player.getUniqueId() + ".yml"));
        // Each name must appear as a two-space-indented key in the player's file, so no
        // overlapping save dropped another's home.
        assertTrue(names.stream().allMatch(name -> file.contains("\n  " + name + ":\n")), file);
    }

    @Test
    void homeCountsDownThenTeleportsAndCountsTheUse() throws Exception {
        start();
        String out = run("/sethome base", "move 30 64 30", "/home base");
        assertTrue(out.contains("Teleporting in 3 seconds"), out);
        assertFalse(out.contains("Teleported"), out);
        // 60 ticks finish the 3-second delay; "(1 teleports)" shows that the use was counted.
        out = run("skip 60", "move 30 64 30", "/homes");
        assertTrue(out.contains("Teleported to home 'base'."), out);
        assertTrue(out.contains("(1 teleports)"), out);
    }

    @Test
    void moveOrDamageCancelsTheCountdown() throws Exception {
        start();
        run("/sethome base");
        // Moving during the countdown cancels it; 80 ticks go past the 60 the teleport would have
        // needed.
        String out = run("/home base", "move 5 64 5", "skip 80");
        assertTrue(out.contains("Teleport cancelled: you moved."), out);
        assertFalse(out.contains("Teleported"), out);
        out = run("/home base", "damage", "skip 80");
        assertTrue(out.contains("Teleport cancelled: you took damage."), out);
        assertFalse(out.contains("Teleported"), out);
    }

    @Test
    void secondTeleportWithinCooldownIsRefused() throws Exception {
        start();
        run("/sethome base", "/home base", "skip 60");
        String out = run("/home base");
        // (?s) lets .* span line breaks, and [45] accepts either 4 or 5 seconds remaining.
        assertTrue(out.matches("(?s).*You must wait [45] more seconds.*"), out);
    }

    @Test
    void deletesHomesAndReportsMissingOnes() throws Exception {
        start();
        run("/sethome mine");
        String out = run("/delhome mine", "/delhome nothing", "/home mine");
        assertTrue(out.contains("Home 'mine' has been deleted."), out);
        assertTrue(out.contains("Home 'nothing' was not found."), out);
        assertTrue(out.contains("Home 'mine' was not found."), out);
    }

    @Test
    void refusesBadNamesAndHomesPastTheLimit() throws Exception {
        config("default-max-homes: 6", "default-max-homes: 1");
        start();
        // In order: a bad character, no name, 17 letters, a first home, a second home over the
        // limit of 1, and the first name again.
        String out = run("/sethome bad!name", "/sethome", "/sethome abcdefghijklmnopq", "/sethome one", "/sethome two", "/sethome one");
        assertTrue(out.contains("Invalid home name 'bad!name'"), out);
        assertTrue(out.contains("Usage: /sethome <name>"), out);
        assertTrue(out.contains("is too long: at most 16 characters"), out);
        assertTrue(out.contains("You have reached your home limit (1/1)."), out);
        // The last "one" success comes after the limit message, so replacing an existing home is
        // allowed at the limit.
        assertTrue(out.lastIndexOf("Home 'one' has been set!") > out.indexOf("home limit"), "an existing home can be moved at the limit: " + out);
    }

    @Test
    void refusesHomesInDisabledWorlds() throws Exception {
        config("disabled-worlds: []", "disabled-worlds: [world_nether]");
        start();
        // The player moves into world_nether before both commands; 80 ticks leave time for any
        // teleport.
        String out = run("move 3 70 3 world_nether", "/sethome nether", "/home nether", "skip 80");
        assertTrue(out.contains("Homes in world 'world_nether' are disabled."), out);
        assertFalse(out.contains("Teleported"), out);
    }

    @Test
    void bedGoesToSpawnThenToTheBed() throws Exception {
        start();
        String out = run("move 50 64 50", "/bed", "skip 60", "/sethome here", "/homes");
        assertTrue(out.contains("You have no bed: teleported to the world spawn."), out);
        // The home is set where the player stands, so 0, 64, 0 shows that the player arrived at
        // spawn.
        assertTrue(out.contains("here - world 0, 64, 0"), "the player stood at the spawn: " + out);
        // Restarting clears the cooldown from the spawn teleport.
        restart();
        out = run("bed 100 70 100", "/bed", "skip 60", "/sethome bed", "/homes");
        assertTrue(out.contains("Teleported to your bed."), out);
        assertTrue(out.contains("bed - world 100, 70, 100"), out);
    }

    @Test
    void permissionSetFalseRefusesTheCommand() throws Exception {
        start();
        // Setting the node to false refuses the command even though the player is not op.
        String out = run("perm homesweethome.sethome false", "/sethome base", "/homes");
        assertTrue(out.contains("You don't have permission to do that."), out);
        assertTrue(out.contains("You have no homes yet."), out);
    }

    @Test
    void corruptOrUnloadedHomesAreNotTeleportedTo() throws Exception {
        start();
        run("/sethome broken", "/sethome away");
        String file = "data/players/" + Bukkit.getServer().getOnlinePlayers().iterator().next().getUniqueId() + ".yml";
        // Stops the server first, so the next start reads the edited file.
        run("stop");
        String yaml = Files.readString(dataFolder().resolve(file));
        // The first "world: world" becomes an empty name and the next becomes an unloaded world;
        // the output shows broken listed before away.
        yaml = yaml.replaceFirst("world: world", "world: ''").replaceFirst("world: world", "world: world_the_end");
        Files.writeString(dataFolder().resolve(file), yaml);
        start();
        String out = run("/home broken", "/home away", "/homes");
        assertTrue(out.contains("Home 'broken' is corrupted (no world name) and has been removed."), out);
        assertTrue(out.contains("Could not teleport to home 'away'."), out);
        // Only away remains, because the broken home was removed when used.
        assertTrue(out.contains("Your homes (1/6)"), out);
    }

    @Test
    void missingMessageShowsItsKey() throws Exception {
        start();
        run("stop");
        // Removes the delete-not-found line, so that key is missing from messages.yml.
        Files.writeString(dataFolder().resolve("messages.yml"), Files.readString(dataFolder().resolve("messages.yml"))
            .replace("  delete-not-found: \"&cHome '{home}' was not found.\"\n", ""));
        start();
        String out = run("/delhome nothing");
        // Output to the player is printed as "Steve:", followed by the prefix and the bare key.
        assertTrue(out.contains("Steve: [HomeSweetHome] home.delete-not-found"), out);
    }
}
