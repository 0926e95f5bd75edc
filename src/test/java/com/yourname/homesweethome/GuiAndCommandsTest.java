/*
 * Drives the home chest GUI, the main command's sub-commands and aliases, and tab completion by
 * typing console lines on a fresh server. Each test starts its own server through ServerTest. GUI
 * slots are checked by number in the printed inventory, and clicks are given as slot numbers.
 */
package com.yourname.homesweethome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The chest GUI, the main command with its sub-commands and aliases, and tab completion.
 */
class GuiAndCommandsTest extends ServerTest {

    @Test
    void guiShowsBedHomesAndCloseAndPagesFrom37Homes() throws Exception {
        start();
        // Lifts the default cap of 6 so that 36 homes can be set.
        run("perm homesweethome.unlimited true");
        for (int i = 1; i <= 36; i++) {
            // %02d zero-pads the numbers, giving h01 to h36.
            run(String.format("/sethome h%02d", i));
        }
        String out = run("/homegui");
        assertTrue(out.contains("[4] RED_BED \"Bed\""), out);
        assertTrue(out.contains("[9] OAK_DOOR \"h01\""), out);
        // 36 homes fill slots 9 to 44 exactly (44 - 9 + 1 = 36).
        assertTrue(out.contains("[44] OAK_DOOR \"h36\""), out);
        assertTrue(out.contains("[49] BARRIER \"Close\""), out);
        // No slot 50 means no next-page arrow while all homes fit on one page.
        assertFalse(out.contains("[50]"), out);
        // Slot 49 closes the GUI; a 37th home no longer fits, so reopening adds the arrow.
        out = run("click 49", "/sethome h37", "/homegui");
        assertTrue(out.contains("[50] ARROW \"Next page\" | Go to page 2"), out);
        // h37 is alone on page 2, in its first slot. 60 ticks are the 3-second delay at 20 ticks a
        // second.
        out = run("click 50", "click 9", "skip 60");
        assertTrue(out.contains("Teleported to home 'h37'."), out);
    }

    @Test
    void guiClicksTeleportConfirmDeleteAndGoToBed() throws Exception {
        start();
        run("move 7 64 7", "/sethome base", "move 0 64 0");
        // A right click only prints the delete command to type; /homes afterwards proves that base
        // still exists.
        String out = run("/homegui", "click 9 right", "/homes");
        assertTrue(out.contains("To delete home 'base', type /delhome base"), out);
        assertTrue(out.contains("base - world"), "right click deletes nothing: " + out);
        out = run("/homegui", "click 9", "skip 60");
        assertTrue(out.contains("Teleported to home 'base'."), out);
        // A fresh server clears the teleport cooldown that the previous teleport started.
        restart();
        // Sets a bed at 20 64 20; slot 4 then teleports there.
        out = run("bed 20 64 20", "/homegui", "click 4", "skip 60");
        assertTrue(out.contains("Teleported to your bed."), out);
    }

    @Test
    void mainCommandRunsHelpSubCommandsAndAliases() throws Exception {
        start();
        String out = run("/homesweethome help");
        assertTrue(out.contains("HomeSweetHome help"), out);
        assertTrue(out.contains("/sethome <name> [description]"), out);
        // With no argument the main command opens the GUI, which is closed before the next
        // command.
        assertTrue(run("/homesweethome").contains("opens \"Your Sweet Homes\""));
        run("close");
        // Checks two aliases at once: /hsh for the main command and sh for sethome.
        assertTrue(run("/hsh sh farm").contains("Home 'farm' has been set!"));
        assertTrue(run("/homesweethome list").contains("farm - world"));
        assertTrue(run("/homesweethome homelist").contains("farm - world"));
        assertTrue(run("/homesweethome h farm").contains("Teleporting in 3 seconds"));
        run("skip 60");
        // spawn falls under the same cooldown that the home teleport just started.
        assertTrue(run("/homesweethome spawn").contains("You must wait"));
        assertTrue(run("/homesweethome gui").contains("opens \"Your Sweet Homes\""));
        run("close");
        assertTrue(run("/homesweethome removehome farm").contains("Home 'farm' has been deleted."));
        // An unknown sub-command falls back to the help text.
        assertTrue(run("/homesweethome bogus").contains("HomeSweetHome help"));
    }

    @Test
    void tabCompletesHomesSuggestionsAndSubCommands() throws Exception {
        start();
        run("/sethome base", "/sethome mine");
        assertEquals("Completions: [base]", completions("tab /home b"));
        // Existing homes are merged with suggested names and shown in alphabetical order.
        assertEquals("Completions: [base, castle, farm, home, house, mine, shop]", completions("tab /sethome "));
        assertEquals("Completions: [sethome]", completions("tab /homesweethome s"));
        assertEquals("Completions: [mine]", completions("tab /homesweethome delhome m"));
    }

    private String completions(String line) {
        String out = run(line);
        // Drops whatever was printed before "Completions:"; if that text is absent, substring(-1)
        // throws and the test fails.
        return out.substring(out.indexOf("Completions:")).trim();
    }
}
