/*
 * Checks /alts, the risk score, /case, /history and /timeline by seeding rows with addCase and
 * sql, then reading the chat lines or menu slots the commands produce. Times are epoch
 * milliseconds, so HOUR offsets from the current time place entries before or after now and decide
 * whether a ban has expired. Permissions are granted per player, so each test compares a holder
 * with someone who lacks one.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import mc.ollie.command.AltsCommand;
import org.junit.jupiter.api.Test;

class ModerationCommandsTest extends PluginTest {
    static final long HOUR = 3_600_000L;

    /**
     * Returns the first output line containing the text; a miss fails the test with every line
     * listed, so callers need no null check.
     */
    static String line(List<String> lines, String text) {
        return lines.stream().filter(l -> l.contains(text)).findFirst().orElseThrow(() -> new AssertionError(text + " in " + lines));
    }

    @Test
    void altsListsSharedIpAccountsWithTagsRiskAndIpsForIpHoldersOnly() throws Exception {
        run("join Alex 1.1.1.1", "op Alex", "join Bob 1.1.1.1", "quit Bob", "join Carl 2.2.2.2",
                "perm Dana Axentra.alts", "join Dana 3.3.3.3", "join Erin");
        addCase("BAN", "Bob", System.currentTimeMillis(), true);
        addCase("MUTE", "Bob", System.currentTimeMillis(), true);

        List<String> alts = run("Alex: /alts Alex");
        assertTrue(line(alts, "Alts: ").endsWith("Risk: &645"), alts.toString()); // banned alt 30 + NEW 15
        String bob = line(alts, "{click: /history Bob}");
        assertTrue(bob.contains("Offline") && bob.contains("Cases: 2") && bob.contains("[BANNED]") && bob.contains("[MUTED]"), bob);
        assertFalse(String.join("\n", alts).contains("Carl"));
        assertTrue(alts.indexOf(line(alts, "IPs:")) < alts.indexOf(line(alts, "1.1.1.1&7 (last: ")));

        List<String> noIp = run("Dana: /alts Alex");
        assertTrue(String.join("\n", noIp).contains("[BANNED]"));
        assertFalse(String.join("\n", noIp).contains("1.1.1.1"), noIp.toString());

        // Carl shares no address with anyone, so no alts are found.
        assertTrue(text("console: /alts Carl").contains("No known alt accounts."));
        assertTrue(text("Erin: /alts Alex").contains("You do not have permission"));
        assertTrue(text("Alex: /alts").contains("Usage: &f/alts <player>"));
    }

    @Test
    void riskScoreSumsTheWeightsAndStopsAt100() throws Exception {
        run("join Zed 9.9.9.9", "join Al1 9.9.9.9", "join Al2 9.9.9.9", "join Al3 9.9.9.9");
        long now = System.currentTimeMillis();
        addCase("BAN", "Al1", now, true);
        // expires_at is text milliseconds: Al2's tempban ends an hour after now, while Al3's,
        // issued two hours back, ended an hour before now.
        sql("INSERT INTO cases (type, player_uuid, player_name, issued_at, expires_at, active) VALUES"
                + " ('TEMPBAN', ?, 'Al2', ?, ?, 1), ('TEMPBAN', ?, 'Al3', ?, ?, 1)",
                uuid("Al2"), "" + now, "" + (now + HOUR), uuid("Al3"), "" + (now - 2 * HOUR), "" + (now - HOUR));
        // Marking the shared address as a VPN adds 20, giving 30 + 30 + 20 + 15 = 95 before any
        // warning.
        sql("INSERT INTO vpn_cache (ip, is_vpn) VALUES ('9.9.9.9', 1)");
        AltsCommand alts = new AltsCommand(app());
        assertEquals(2 * 30 + 20 + 15, alts.calculateRiskScore(uuid("Zed"))); // Al3's ban has expired
        // One warning on Zed pushes the sum past 100, where it is capped; a second warning leaves
        // it at 100. An unknown player still scores the 15.
        addCase("WARN", "Zed", now, false);
        assertEquals(100, alts.calculateRiskScore(uuid("Zed")));
        addCase("WARN", "Zed", now, false);
        assertEquals(100, alts.calculateRiskScore(uuid("Zed")));
        assertEquals(15, alts.calculateRiskScore(uuid("Nobody")));
    }

    @Test
    void caseShowResolveDeleteAndErrors() throws Exception {
        // Alex can view and resolve cases but not delete them; Erin has no case permission at all.
        run("perm Alex Axentra.case", "join Alex", "join Erin");
        int id = addCase("WARN", "Bob", System.currentTimeMillis(), true);
        // The chat log is stored as newline-separated lines, and each appears in the case output.
        sql("UPDATE cases SET chat_log = ? WHERE id = ?", "Bob: hi\nBob: spam", id);

        String shown = text("Alex: /case " + id);
        for (String part : new String[]{"Case #" + id, "Type: &f&eWarning", "Player: &fBob", "Reason: &fwarn reason",
                "Issued by: &fMod", "Status: &aActive", "Bob: spam", "{click: /history Bob} {click: /case resolve " + id + "}"}) {
            assertTrue(shown.contains(part), part + " in " + shown);
        }
        // Without delete rights the output offers history and resolve links but no delete link.
        assertFalse(shown.contains("/case delete"), shown);

        assertTrue(text("Alex: /case resolve " + id).contains("Case #" + id + " resolved."));
        // The || operator joins the audit columns into one string, so a single row pins actor,
        // action, target and details.
        assertEquals(List.of("Alex|CASE_RESOLVE|Bob|Resolved case #" + id),
                query("SELECT actor_name || '|' || action || '|' || target || '|' || details FROM audit_log"));
        assertTrue(text("Alex: /case " + id).contains("Status: &cResolved"));
        assertTrue(text("Alex: /case resolve " + id).contains("Case #" + id + " is already resolved."));
        // A repeated resolve is refused and writes no second audit row.
        assertEquals(1, query("SELECT id FROM audit_log").size());

        assertTrue(text("Alex: /case delete " + id).contains("You do not have permission"));
        assertEquals(1, query("SELECT id FROM cases").size());
        // The console may delete, and its audit row carries CONSOLE as the actor id.
        assertTrue(text("console: /case delete " + id).contains("Case #" + id + " deleted."));
        assertEquals(List.of("CONSOLE|CASE_DELETE|Bob"),
                query("SELECT actor_uuid || '|' || action || '|' || target FROM audit_log WHERE action = 'CASE_DELETE'"));
        assertTrue(query("SELECT id FROM cases").isEmpty());

        assertTrue(text("Alex: /case " + id).contains("Case #" + id + " was not found."));
        assertTrue(text("Alex: /case resolve 99").contains("Case #99 was not found."));
        assertTrue(text("console: /case delete 99").contains("Case #99 was not found."));
        for (String bad : new String[]{"Alex: /case x", "Alex: /case resolve x", "console: /case delete x", "Alex: /case resolve"}) {
            assertTrue(text(bad).contains("That is not a valid case id."), bad);
        }
        assertTrue(text("Erin: /case 1").contains("You do not have permission"));
        // Only the resolve and the delete were logged; refusals, misses and bad ids added nothing.
        assertEquals(2, query("SELECT id FROM audit_log").size());
    }

    @Test
    void historyListsCasesNewestFirstAndAClickRunsCase() throws Exception {
        run("perm Alex Axentra.case", "join Alex", "join Erin");
        // Issued at one and two million milliseconds, so the newer case sorts first into slot 10
        // with the red active icon and the older falls to slot 11.
        int older = addCase("WARN", "Bob", 1_000_000L, false);
        int newer = addCase("BAN", "Bob", 2_000_000L, true);

        run("Alex: /history Bob");
        assertEquals(10, slotOf("Alex", "RED_CONCRETE x1 \"&c&lBAN #" + newer));
        assertEquals(11, slotOf("Alex", "PAPER x1 \"&7&lWARN #" + older));
        // Clicking a case slot closes the menu and runs /case for its id.
        assertTrue(text("click Alex 11").contains("Case #" + older));

        List<String> console = run("console: /history Bob");
        assertTrue(line(console, "#" + newer + " ").contains("Active"));
        assertTrue(console.indexOf(line(console, "#" + newer + " ")) < console.indexOf(line(console, "#" + older + " ")));
        assertTrue(text("Alex: /history Nobody").contains("Nobody has no cases."));
        assertTrue(text("Alex: /history").contains("Usage: &f/history <player>"));
        assertTrue(text("Erin: /history Bob").contains("You do not have permission"));
    }

    @Test
    void timelineNewestFirstFilteredIpOnlyWithPermissionAndClicks() throws Exception {
        // Entries sit at distinct ages: the death is newest, the case one hour back, the note two,
        // the freeze three, and a one-hour session from five to four hours ago, so the expected
        // order is fixed.
        run("join Bob 4.4.4.4", "die Bob fell into lava");
        long now = System.currentTimeMillis();
        int caseId = addCase("WARN", "Bob", now - HOUR, true);
        sql("INSERT INTO notes (uuid, note, added_by, added_at) VALUES (?, 'watch him', 'Mod', ?)", uuid("Bob"), "" + (now - 2 * HOUR));
        sql("INSERT INTO audit_log (actor_name, action, target, timestamp) VALUES ('Mod', 'FREEZE', 'Bob', ?)", "" + (now - 3 * HOUR));
        sql("INSERT INTO sessions (uuid, ip, join_time, quit_time) VALUES (?, '4.4.4.4', ?, ?)", uuid("Bob"), now - 5 * HOUR, now - 4 * HOUR);

        List<String> all = run("console: /timeline Bob");
        int last = -1;
        for (String kind : new String[]{"DEATH&7 - fell into lava", "CASE&7 - WARN #" + caseId, "NOTE&7 - By Mod: watch him",
                "FREEZE&7 - Player was frozen", "QUIT&7 - Session ended (1h)", "JOIN&7 - Session started (duration: 1h)"}) {
            int at = all.indexOf(line(all, kind));
            assertTrue(at > last, kind + " out of order in " + all);
            last = at;
        }
        assertTrue(String.join("\n", all).contains("IP: 4.4.4.4"));

        List<String> cases = run("console: /timeline Bob case");
        assertEquals(2, cases.size(), cases.toString()); // the heading and the one case
        assertTrue(cases.get(1).contains("CASE&7 - WARN #" + caseId));

        // Alex lacks the IP permission, so no address-change entries appear; the case and restore
        // permissions are granted for the CASE and DEATH clicks below.
        run("perm Alex Axentra.timeline", "perm Alex Axentra.case", "perm Alex Axentra.restoreinv", "join Alex", "Alex: /timeline Bob");
        assertFalse(String.join("\n", run("view Alex")).contains("IP_CHANGE"));
        assertTrue(text("click Alex " + slotOf("Alex", "CASE")).contains("Case #" + caseId));
        run("Alex: /timeline Bob");
        run("click Alex " + slotOf("Alex", "DEATH"));
        // The DEATH click opens the preview of the snapshot taken by the die line, titled with its
        // id.
        String snapshot = query("SELECT id FROM snapshots WHERE reason = 'DEATH'").get(0);
        assertTrue(run("view Alex").get(0).endsWith("Preview&8 ✦ &r#" + snapshot));
        // Another staff member opening and closing the same timeline leaves Alex's view working.
        run("perm Mod Axentra.timeline", "join Mod", "Alex: /timeline Bob", "Mod: /timeline Bob", "close Mod");
        assertTrue(text("click Alex " + slotOf("Alex", "CASE")).contains("Case #" + caseId));

        assertTrue(text("Alex: /timeline Nobody").contains("No timeline entries for Nobody."));
        assertTrue(text("Alex: /timeline").contains("Usage: &f/timeline <player> [type]"));
    }
}
