/*
 * Drives the plug-in through scripted server lines to check inventory snapshots: which events
 * record them, and how /restoreinv lists, previews, restores, copies and queues them, what the
 * console sees, and how old rows are trimmed. Each test checks both printed output and database
 * rows. bobDies builds the shared starting point, one DEATH snapshot with items in storage,
 * armour, off hand and ender chest. setProtection rewrites protection.yml and reloads it, so the
 * lines after it run under the new settings.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class SnapshotTest extends PluginTest {

    /** Bob joins with items in every place, dies and loses them; returns the DEATH snapshot id. */
    String bobDies() throws Exception {
        // The die line only fires the death event and leaves every item in place, so clear empties
        // both inventories; any item Bob holds afterwards must have come from a restore.
        run("join Bob", "give Bob DIAMOND 5", "give Bob DIAMOND_HELMET 1 armor", "give Bob SHIELD 1 offhand",
                "give Bob ENDER_PEARL 3 enderchest", "die Bob fell", "clear Bob");
        // Takes the first row, which is the only DEATH row here because Bob dies once.
        return query("SELECT id FROM snapshots WHERE reason = 'DEATH'").get(0);
    }

    /**
     * A plain text replace of every occurrence; if from is absent the file is written back
     * unchanged and the reload changes nothing.
     */
    void setProtection(String from, String to) throws Exception {
        Path file = dir.resolve("plugins/OllieModeration/protection.yml");
        Files.writeString(file, Files.readString(file).replace(from, to));
        app().getFileManager().reload();
    }

    @Test
    void restoreinvListsPreviewsAndRestoresInventoryAndEnderChest() throws Exception {
        String id = bobDies();
        run("join Alex", "op Alex", "Alex: /restoreinv Bob");
        // slotOf finds the list item by its text; the list opened for Alex, as staff, shows Bob's
        // snapshots.
        int slot = slotOf("Alex", "SKELETON_SKULL x1 \"&c&lDEATH #" + id + "\"");
        // Index slot + 1 skips the title line that view prints first, and holds only while every
        // slot before this one is filled, since view prints filled slots alone.
        assertTrue(run("view Alex").get(slot + 1).contains("Death: &ffell | &7World: &fworld | &7Items: &f5"));
        run("click Alex " + slot);
        String preview = String.join("\n", run("view Alex"));
        // The preview follows the player inventory layout: storage from 0, armour index 0 at 36,
        // off hand at 40.
        assertTrue(preview.contains("0: DIAMOND x5\n") && preview.contains("36: DIAMOND_HELMET x1")
                && preview.contains("40: SHIELD x1"), preview);

        // BREAD given just before the restore must vanish: slot 46 of the preview replaces the
        // inventory rather than merging into it.
        assertTrue(text("give Bob BREAD 2", "click Alex 46").contains("Restored inventory of Bob from snapshot #" + id));
        String inv = String.join("\n", run("inv Bob"));
        // No enderchest line: an inventory restore leaves the ender chest as clear emptied it.
        assertTrue(inv.contains("[inv] 0: DIAMOND x5") && inv.contains("armor 0: DIAMOND_HELMET x1")
                && inv.contains("offhand 0: SHIELD x1") && !inv.contains("BREAD") && !inv.contains("enderchest"), inv);
        // The contents replaced by the restore are kept as one MANUAL snapshot, and their first
        // stored item is the bread.
        List<String> manual = query("SELECT inventory_data FROM snapshots WHERE reason = 'MANUAL'");
        assertEquals(1, manual.size());
        assertEquals("BREAD", SnapshotManager.deserializeItems(manual.get(0))[0].getType().name());

        // Opening by id goes straight to the preview, where slot 47 restores the ender chest.
        run("Alex: /restoreinv Bob snapshot " + id);
        assertTrue(text("click Alex 47").contains("Restored enderchest of Bob from snapshot #" + id));
        assertTrue(text("inv Bob").contains("enderchest 0: ENDER_PEARL x3"));
        // One audit row per restore, in the order they were done, with details naming the snapshot
        // or the ender chest.
        assertEquals(List.of("INVENTORY_RESTORE|Bob|Snapshot #" + id, "INVENTORY_RESTORE|Bob|Enderchest from Snapshot #" + id),
                query("SELECT action || '|' || target || '|' || details FROM audit_log ORDER BY id"));
    }

    @Test
    void copyToSelfDropsOverflowAndBackReturnsToTheList() throws Exception {
        String id = bobDies();
        // 2240 cobblestone is 35 stacks of 64, filling slots 0 to 34, and 62 diamonds sit in slot
        // 35.
        run("join Alex", "op Alex", "give Alex COBBLESTONE 2240", "give Alex DIAMOND 62");
        run("Alex: /restoreinv Bob snapshot " + id);
        String copy = text("click Alex 48");
        // Copying the 5 diamonds tops slot 35 up from 62 to 64 and drops the other 3 at Alex's
        // feet.
        assertTrue(copy.contains("[world] dropped DIAMOND x3") && copy.contains("Copied items from snapshot #" + id), copy);
        assertTrue(text("inv Alex").contains("35: DIAMOND x64"));
        // A copy writes one INVENTORY_COPY audit row and no restore rows.
        assertEquals(List.of("INVENTORY_COPY"), query("SELECT action FROM audit_log"));

        run("Alex: /restoreinv Bob");
        // Slot 53 of the preview goes back to the snapshot list.
        run("click Alex " + slotOf("Alex", "DEATH #" + id), "click Alex 53");
        assertTrue(run("view Alex").get(0).endsWith("Snapshots&8 ✦ &rBob"));

        // Alex's page 2 stays Alex's when another staff member opens page 1 of the same list.
        for (int i = 0; i < 15; i++) run("move Bob 0 64 0 world_nether", "move Bob 0 64 0 world");
        // The 15 round trips above add 30 WORLD_CHANGE snapshots, so the list has a second page,
        // which slot 50 opens.
        run("join Mod", "op Mod", "Alex: /restoreinv Bob", "click Alex 50");
        // Keeps the text of the first item on Alex's page 2.
        String first = run("view Alex").stream().filter(l -> l.startsWith("[view] 10: ")).findFirst().orElseThrow();
        run("Mod: /restoreinv Bob", "click Alex 10");
        // Cuts the "#id" out of that item's quoted name; the preview opened from slot 10 must show
        // that id, not the one on Mod's page 1.
        assertTrue(run("view Alex").get(0).endsWith(first.substring(first.indexOf('#'), first.indexOf('"', first.indexOf('#')))));
    }

    @Test
    void restoresForAnOfflinePlayerAreQueuedAndAppliedAtJoin() throws Exception {
        String id = bobDies();
        // Bobby is online, and his name starts with Bob's; nothing of Bob's reaches him.
        run("quit Bob", "join Bobby", "give Bobby BREAD 2", "join Alex", "op Alex", "Alex: /restoreinv Bob");
        int slot = slotOf("Alex", "DEATH #" + id);
        // With Bob offline, the restore button records a pending row instead of touching any
        // player.
        assertTrue(text("click Alex " + slot, "click Alex 46").contains("Bob is offline. Restore queued for next login."));
        run("Alex: /restoreinv Bob", "click Alex " + slot);
        assertTrue(text("click Alex 47").contains("Bob is offline. Enderchest restore queued"));
        // One pending row per queued restore, inventory first.
        assertEquals(List.of("INVENTORY", "ENDERCHEST"), query("SELECT type FROM pending_restores ORDER BY id"));
        assertEquals(List.of("[inv] Bobby", "[inv] 0: BREAD x2"), run("inv Bobby"));

        String join = text("join Bob");
        // Splitting with limit -1 counts the message: one per queued restore, so two.
        assertEquals(2, join.split("Your inventory was restored by Alex.", -1).length - 1, join);
        String inv = text("inv Bob");
        assertTrue(inv.contains("0: DIAMOND x5") && inv.contains("enderchest 0: ENDER_PEARL x3"), inv);
        // Applied restores are removed from the queue.
        assertTrue(query("SELECT id FROM pending_restores").isEmpty());
    }

    @Test
    void restoreinvErrorsAndConsoleOutput() throws Exception {
        String id = bobDies();
        // Console senders get the list and the snapshot details as chat lines rather than a menu.
        String console = text("console: /restoreinv Bob", "console: /restoreinv Bob snapshot " + id);
        assertTrue(console.contains("Snapshots for Bob:") && console.contains("#" + id + " DEATH - "), console);
        assertTrue(console.contains("Snapshot #" + id) && console.contains("Death Cause: &ffell"), console);
        assertTrue(text("console: /restoreinv Bob snapshot 999").contains("That snapshot was not found."));
        assertTrue(text("console: /restoreinv Bob snapshot x").contains("That is not a valid snapshot id."));
        assertTrue(text("console: /restoreinv Nobody").contains("Nobody has no snapshots."));
        assertTrue(text("console: /restoreinv").contains("Usage: &f/restoreinv <player>"));
        // Bob was never made op, so he lacks the permission.
        assertTrue(text("Bob: /restoreinv Bob").contains("You do not have permission"));
    }

    @Test
    void joinQuitDeathAndWorldChangeAreRecorded() throws Exception {
        // Bob dies in world_nether, so the death row records that world.
        run("join Bob 5.5.5.5", "move Bob 0 64 0 world_nether", "die Bob fell", "quit Bob");
        String bob = uuid("Bob");
        // Each of the four events adds one snapshot, ids 1 to 4 in this order.
        assertEquals(List.of("JOIN", "WORLD_CHANGE", "DEATH", "QUIT"), query("SELECT reason FROM snapshots ORDER BY id"));
        assertEquals(List.of("world_nether"), query("SELECT world FROM snapshots WHERE reason = 'WORLD_CHANGE'"));
        assertEquals(query("SELECT id FROM snapshots WHERE reason = 'DEATH'"), query("SELECT snapshot_id FROM deaths"));
        assertEquals(List.of("fell|world_nether"), query("SELECT cause || '|' || world FROM deaths WHERE uuid = ?", bob));
        // quit_time > 0 picks the session the quit line closed.
        assertEquals(List.of("5.5.5.5"), query("SELECT ip FROM sessions WHERE uuid = ? AND quit_time > 0", bob));
        assertEquals(List.of("5.5.5.5"), query("SELECT ip FROM ip_history WHERE uuid = ?", bob));
        assertEquals(List.of("Bob"), query("SELECT name FROM name_history WHERE uuid = ?", bob));
        assertEquals(List.of("NEW"), query("SELECT level FROM trust WHERE uuid = ?", bob));
        assertEquals(List.of("First join"), query("SELECT reason FROM trust_history WHERE uuid = ?", bob));

        setProtection("join: true", "join: false");
        setProtection("death: true", "death: false");
        run("join Bob", "move Bob 0 64 0", "die Bob again");
        // With join and death snapshots turned off, only the world-change snapshot is newer than
        // id 4, and the death adds no deaths row.
        assertEquals(List.of("WORLD_CHANGE"), query("SELECT reason FROM snapshots WHERE id > 4"));
        assertEquals(1, query("SELECT id FROM deaths").size());
        // Sessions are still recorded while join snapshots are off; the unchanged name adds no
        // name_history row.
        assertEquals(2, query("SELECT id FROM sessions WHERE uuid = ?", bob).size());
        assertEquals(1, query("SELECT name FROM name_history").size());
    }

    @Test
    void joinCleansUpSnapshotsPastTheLimit() throws Exception {
        // Bob gets ids 1 to 4 (JOIN, two WORLD_CHANGE, QUIT) and Ann gets 5.
        run("join Bob", "move Bob 0 64 0 world_nether", "move Bob 0 64 0 world", "quit Bob", "join Ann");
        setProtection("max-per-player: 50", "max-per-player: 2");
        run("join Bob");
        // Bob's new JOIN row is id 6; with a limit of 2 only the two newest, 6 and 4, survive,
        // while Ann's single row is left alone because the trim is per player.
        assertEquals(List.of("6", "4"), query("SELECT id FROM snapshots WHERE uuid = ? ORDER BY id DESC", uuid("Bob")));
        assertEquals(1, query("SELECT id FROM snapshots WHERE uuid = ?", uuid("Ann")).size());
    }
}
