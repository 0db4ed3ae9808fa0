/*
 * Plays console lines through PluginTest and checks the chat output and the homes table for
 * /sethome, /home and /homes. Each test starts in a fresh server folder, so permissions, homes and
 * config edits never carry over, and perm lines must come before the commands that need them.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class HomesTest extends PluginTest {

    /**
     * A plain text replace: if `from` is absent the file is left as it was, with no error. The
     * reload lets the next command see the edited value.
     */
    void setConfig(String from, String to) throws Exception {
        Path config = dir.resolve("plugins/OllieModeration/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
        app().getFileManager().reload();
    }

    void homePlayer(String name) {
        run("perm " + name + " Axentra.home", "perm " + name + " Axentra.sethome", "join " + name);
    }

    @Test
    void sethomeSavesUpToTheLimitMovesExistingAndRefusesBlacklistedWorlds() throws Exception {
        homePlayer("Pat");
        assertTrue(text("Pat: /sethome").contains("Home home set."));
        run("Pat: /sethome a", "move Pat 7 65 8", "Pat: /sethome B");
        // B is stored lowercase and a bare /sethome saves a home named home, so three rows meet
        // the default limit of 3.
        assertEquals(List.of("a", "b", "home"), query("SELECT name FROM homes WHERE uuid = ? ORDER BY name", uuid("Pat")));
        assertTrue(text("Pat: /sethome c").contains("You have reached your limit of 3 homes."));
        // Setting an existing name at the limit overwrites that row instead of adding one, so a
        // moves to x 7.
        assertTrue(text("Pat: /sethome a").contains("Home a set."));
        assertEquals(List.of("7.0"), query("SELECT x FROM homes WHERE name = 'a'"));

        // With limits of 2 and 5 granted, the larger one decides, so c and d reach 5 and e, the
        // sixth, is refused.
        run("perm Pat Axentra.homes.2", "perm Pat Axentra.homes.5");
        run("Pat: /sethome c", "Pat: /sethome d");
        assertTrue(text("Pat: /sethome e").contains("limit of 5 homes"));

        setConfig("blacklisted-worlds: []", "blacklisted-worlds: [world_nether]");
        // The unlimited permission rules out the limit, so the nether refusal can come only from
        // the blacklist.
        run("perm Pat Axentra.homes.unlimited", "move Pat 0 64 0 world_nether");
        assertTrue(text("Pat: /sethome n").contains("You cannot set homes in this world."));
        run("move Pat 0 64 0 world_the_end");
        assertTrue(text("Pat: /sethome n").contains("Home n set."));

        run("join Erin");
        assertTrue(text("Erin: /sethome").contains("You do not have permission"));
        assertTrue(text("console: /sethome").contains("Only players can use this command."));
    }

    @Test
    void homeCountsDownAndABlockMoveCancels() {
        homePlayer("Pat");
        run("Pat: /sethome base", "move Pat 100 64 100");
        // Base was saved at the join spot 0 64 0. Both moves stay inside block 100 64 100, so the
        // default 3-second countdown runs on.
        String first = text("Pat: /home base", "wait 2", "move Pat 100.5 64 100.7");
        assertTrue(first.contains("in 3s...") && first.contains("in 1s..."), first);
        assertFalse(first.contains("teleported"), first);
        assertTrue(text("wait 1").contains("(teleported to world 0.0 64.0 0.0)\n[Pat] &aTeleported to home base."));

        // This move crosses into another block, which cancels the pending teleport.
        run("move Pat 50 64 50", "Pat: /home base", "move Pat 51 64 50");
        String moved = text("wait 4");
        assertTrue(moved.contains("Teleport cancelled because you moved."), moved);
        assertFalse(moved.contains("teleported"), moved);
    }

    @Test
    void homeAtOnceForBypassOrZeroDelayAndRefusals() throws Exception {
        homePlayer("Pat");
        run("Pat: /sethome base", "Pat: /sethome barn", "Pat: /sethome cave", "move Pat 9 64 9");
        // With bypass the teleport is immediate; a bare /home looks for a home named home, which
        // Pat never set.
        assertTrue(text("perm Pat Axentra.home.bypass", "Pat: /home").contains("Home home was not found."));
        assertTrue(text("Pat: /home BASE").contains("(teleported to world 0.0 64.0 0.0)"));

        run("perm Pat -Axentra.home.bypass", "move Pat 9 64 9");
        setConfig("teleport-delay: 3", "teleport-delay: 0");
        assertTrue(text("Pat: /home barn").contains("Teleported to home barn."));

        sql("INSERT INTO homes (uuid, name, world, x, y, z, yaw, pitch) VALUES (?, 'old', 'gone', 1, 2, 3, 0, 0)", uuid("Pat"));
        assertTrue(text("Pat: /home old").contains("The world of home old is not loaded."));
        // Without the others permission, Pat:base is taken as one lowercased home name, not as
        // player and home.
        assertTrue(text("Pat: /home Pat:base").contains("Home pat:base was not found."));

        assertTrue(text("tab Pat: /home b").contains("tab: barn, base"));
        run("perm Alex Axentra.home", "perm Alex Axentra.home.others", "join Alex");
        assertTrue(text("Alex: /home Pat:cave").contains("Teleported to home cave."));
        assertTrue(text("tab Alex: /home b").endsWith("tab: "));
        assertTrue(text("console: /home").contains("Only players can use this command."));
    }

    @Test
    void homesMenuPagesTeleportsAndDeletesOwnHomesOnly() throws Exception {
        homePlayer("Pat");
        // Thirty homes with x equal to their number fill page one's 28 slots and leave h28 and h29
        // for page two.
        for (int i = 0; i < 30; i++) {
            sql("INSERT INTO homes (uuid, name, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, 64, 0, 0, 0)",
                    uuid("Pat"), String.format("h%02d", i), i == 29 ? "world_nether" : "world", i);
        }
        run("Pat: /homes");
        assertEquals(49, slotOf("Pat", "Page 1/2"));
        assertEquals(10, slotOf("Pat", "h00"));
        run("click Pat 50");
        assertEquals(49, slotOf("Pat", "Page 2/2"));
        assertEquals(11, slotOf("Pat", "NETHERRACK x1 \"&d&lh29"));
        assertTrue(text("click Pat 10").contains("(teleported to world 28.0 64.0 0.0)"));

        run("Pat: /homes", "click Pat 50");
        // A fresh /homes opens on page one, so the page turn is repeated before shift-clicking
        // h29.
        assertTrue(text("click Pat 11 shift").contains("Home h29 deleted."));
        assertEquals(29, query("SELECT name FROM homes WHERE uuid = ?", uuid("Pat")).size());

        run("perm Alex Axentra.home.others", "join Alex", "Alex: /homes Pat");
        assertFalse(String.join("\n", run("view Alex")).contains("Shift-Click"));
        assertTrue(text("click Alex 10 shift").contains("(teleported to world 0.0 64.0 0.0)"));
        assertEquals(29, query("SELECT name FROM homes WHERE uuid = ?", uuid("Pat")).size());
        // Pat opening the same menu after Alex does not hand Alex's clicks to Pat's own menu.
        sql("INSERT INTO homes (uuid, name, world, x, y, z, yaw, pitch) VALUES (?, 'h05', 'world', 0, 64, 0, 0, 0)", uuid("Alex"));
        // Slot 15 holds h05 in Pat's list, the same name as Alex's own row, which must survive the
        // shift-click.
        run("Alex: /homes Pat", "Pat: /homes", "click Alex 15 shift");
        assertEquals(List.of("h05"), query("SELECT name FROM homes WHERE uuid = ?", uuid("Alex")));
        assertTrue(text("Alex: /homes").contains("You do not have permission"));
        assertTrue(text("console: /homes").contains("Only players can use this command."));
    }
}
