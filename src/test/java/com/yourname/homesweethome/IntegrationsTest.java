/*
 * Checks the economy costs, placeholders and region-plugin detection, with named optional plug-ins
 * loaded through start() and restart(). economyOn() rewrites the config before start. The "money"
 * line sets or prints the player's balance, and papi() expands placeholder text for the player.
 * Each test begins on a fresh folder.
 */
package com.yourname.homesweethome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Vault economy costs, PlaceholderAPI placeholders and WorldGuard detection, with their stand-ins.
 */
class IntegrationsTest extends ServerTest {

    /**
     * Enables the economy and sets a home to cost 100, a teleport 10 and a deletion refund 50.
     */
    private void economyOn() throws Exception {
        config("enabled: false", "enabled: true", "set-home: 0.0", "set-home: 100.0",
               "teleport-home: 0.0", "teleport-home: 10.0", "delete-home-refund: 0.0", "delete-home-refund: 50.0");
    }

    @Test
    void setHomeChargesAndDeleteRefunds() throws Exception {
        economyOn();
        assertTrue(start("Vault").contains("Economy provider: StandInEconomy"));
        // 150 pays for one home and leaves 50, which is short of the 100 the second home needs.
        String out = run("money 150", "/sethome base", "/sethome mine", "/homes", "money");
        assertTrue(out.contains("100.00 has been withdrawn (Setting home)."), out);
        assertTrue(out.contains("You need 100.00 to set a home."), out);
        assertTrue(out.contains("Your homes (1/6)"), out);
        assertTrue(out.contains("Steve has 50.0 coins"), out);
        // The refund of 50 brings 50 back up to 100.
        out = run("/delhome base", "money");
        assertTrue(out.contains("50.00 has been deposited (Home deletion refund)."), out);
        assertTrue(out.contains("Steve has 100.0 coins"), out);
    }

    @Test
    void homeTeleportIsChargedOnArrivalAndRefusedWithoutMoney() throws Exception {
        economyOn();
        start("Vault");
        // 110 minus the 100 for the home leaves 10; the teleport cost is still unpaid during the
        // countdown.
        String out = run("money 110", "/sethome base", "/home base", "money");
        assertTrue(out.contains("Steve has 10.0 coins"), "nothing is taken during the countdown: " + out);
        out = run("skip 60", "money");
        assertTrue(out.contains("10.00 has been withdrawn (Home teleportation)."), out);
        // The charge is made on arrival, before the success message.
        assertTrue(out.indexOf("withdrawn (Home teleportation)") < out.indexOf("Teleported to home 'base'."), out);
        assertTrue(out.contains("Steve has 0.0 coins"), out);
        // Restarting clears the cooldown; with 0 left, the 10.00 cost cannot be paid.
        restart("Vault");
        out = run("/home base", "skip 60");
        assertTrue(out.contains("You need 10.00 to teleport home."), out);
        assertFalse(out.contains("Teleported"), out);
    }

    @Test
    void freePermissionOrNoEconomyCostsNothing() throws Exception {
        economyOn();
        start("Vault");
        // The free permission skips both charges; the balance was never set, so it stays at 0.
        String out = run("perm homesweethome.economy.free true", "/sethome base", "/home base", "skip 60", "money");
        assertTrue(out.contains("Teleported to home 'base'."), out);
        assertTrue(out.contains("Steve has 0.0 coins"), out);
        run("stop");
        // Without Vault the economy stays off and commands cost nothing.
        String log = start();
        assertTrue(log.contains("Economy integration: Disabled"), log);
        out = run("/sethome mine", "/home mine", "skip 60");
        assertTrue(out.contains("Teleported to home 'mine'."), out);
        // With no pairs, config() writes the bundled config unchanged, and there the economy is
        // disabled.
        config();
        assertTrue(restart("Vault").contains("Economy integration disabled in configuration"));
    }

    @Test
    void placeholdersAnswerFromThePlayersHomesAndState() throws Exception {
        economyOn();
        assertTrue(start("Vault", "PlaceholderAPI").contains("PlaceholderAPI integration enabled!"));
        run("money 110", "move 42 70 -7", "/sethome base");
        // Count 1, max 6, remaining 5, default home "home" and base at x 42 in world. No teleport
        // or cooldown is under way, costs print with two decimals, and an unknown placeholder is
        // left as typed.
        assertEquals("1 6 5 home true true world 42 false 0 true 100.00 10.00 %homesweethome_nope%", papi(
            "%homesweethome_homes_count% %homesweethome_homes_max% %homesweethome_homes_remaining% "
            + "%homesweethome_default_home% %homesweethome_has_homes% %homesweethome_home_exists_base% "
            + "%homesweethome_home_world_base% %homesweethome_home_x_base% %homesweethome_is_teleporting% "
            + "%homesweethome_teleport_cooldown% %homesweethome_economy_enabled% %homesweethome_home_cost% "
            + "%homesweethome_teleport_cost% %homesweethome_nope%"));
        run("/home base");
        assertEquals("true", papi("%homesweethome_is_teleporting%"));
        run("skip 60");
        assertEquals("false", papi("%homesweethome_is_teleporting%"));
        // The teleport just finished starts a cooldown of 4 or 5 seconds.
        assertTrue(papi("%homesweethome_teleport_cooldown%").matches("[45]"));
        assertEquals("false", papi("%homesweethome_home_exists_mine%"));
    }

    @Test
    void worldGuardIsDetectedAndOptional() throws Exception {
        String log = start("WorldGuard");
        assertTrue(log.contains("WorldGuard integration enabled!"), log);
        // Without WorldGuard the plugin still enables, and PlaceholderAPI is absent too.
        log = restart();
        assertFalse(log.contains("WorldGuard integration enabled"), log);
        assertTrue(log.contains("HomeSweetHome has been enabled successfully!"), log);
        assertTrue(run("papi %homesweethome_homes_count%").contains("No PlaceholderAPI"));
    }

    private String papi(String text) {
        String out = run("papi " + text);
        // Keeps what follows the first line break of the command's output.
        return out.substring(out.indexOf('\n') + 1).trim();
    }
}
