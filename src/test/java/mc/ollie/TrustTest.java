/*
 * Checks the trust levels NEW, MEMBER and TRUSTED: raising by playtime at join and on a timer, the
 * clean-record rule, the lock on manual levels, lowering by punishments under the protection.yml
 * switches, and the minutes left to the next level. Playtime comes from session rows written
 * straight into the database, and levels are read back from the trust table. From
 * minutesToNextLevel the thresholds work out as 60 minutes for MEMBER and 600 for TRUSTED.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrustTest extends PluginTest {
    /**
     * Both in milliseconds.
     */
    static final long MINUTE = 60_000L, DAY = 86_400_000L;

    TrustManager trust() {
        return app().getTrustManager();
    }

    /** A finished session of that many minutes (and a second more), ending now. */
    void played(String name, long minutes) throws Exception {
        long now = System.currentTimeMillis();
        // The extra second makes the session slightly longer than the asked number of minutes, not
        // exactly that many.
        sql("INSERT INTO sessions (uuid, ip, join_time, quit_time) VALUES (?, '1.2.3.4', ?, ?)",
                uuid(name), now - minutes * MINUTE - 1000, now);
    }

    String level(String name) throws Exception {
        // Adds " manual" when the manual column is 1, so one string covers both.
        return query("SELECT level || CASE manual WHEN 1 THEN ' manual' ELSE '' END FROM trust WHERE uuid = ?", uuid(name)).get(0);
    }

    void set(String name, String level, boolean manual) {
        app().getDatabaseManager().setTrust(uuid(name), level, manual);
    }

    @Test
    void playtimeRaisesOneLevelPerCheckAtJoinAndOnTheTimer() throws Exception {
        // 700 minutes passes both thresholds, yet the join check raises Uma one level only.
        played("Uma", 700);
        run("join Uma");
        assertEquals("MEMBER", level("Uma"));
        assertEquals(List.of("NEW|MEMBER|Playtime reached 700m"), query(
                "SELECT old_level || '|' || new_level || '|' || reason FROM trust_history WHERE old_level IS NOT NULL"));
        // wait turns seconds into ticks at 20 per second: 299 s is 5980 ticks and the timer has
        // not run yet; 300 s is 6000 ticks and it raises Uma again.
        run("wait 299");
        assertEquals("MEMBER", level("Uma"));
        run("wait 1");
        assertEquals("TRUSTED", level("Uma"));

        played("Tess", 59);
        // Tess never joined, so initPlayer creates her row; 59 minutes is one short of the 60 for
        // MEMBER.
        trust().initPlayer(uuid("Tess"));
        trust().checkAutoUpgrade(uuid("Tess"));
        assertEquals("NEW", level("Tess"));
    }

    @Test
    void memberBecomesTrustedOnlyWithACleanRecordAndNeverWhenManual() throws Exception {
        long now = System.currentTimeMillis();
        played("Vic", 700);
        set("Vic", "MEMBER", false);
        // A warning issued just now blocks the upgrade despite enough playtime.
        int warn = addCase("WARN", "Vic", now, false);
        trust().checkAutoUpgrade(uuid("Vic"));
        assertEquals("MEMBER", level("Vic"));
        // Backdated to 15 days ago, the same warning no longer blocks.
        sql("UPDATE cases SET issued_at = ? WHERE id = ?", "" + (now - 15 * DAY), warn);
        trust().checkAutoUpgrade(uuid("Vic"));
        assertEquals("TRUSTED", level("Vic"));

        played("Wes", 700);
        set("Wes", "MEMBER", false);
        // A 30-day-old MUTE added with the last argument true still blocks, unlike Vic's older
        // warning.
        addCase("MUTE", "Wes", now - 30 * DAY, true);
        trust().checkAutoUpgrade(uuid("Wes"));
        assertEquals("MEMBER", level("Wes"));

        played("Xan", 700);
        set("Xan", "NEW", true);
        // A manual level is never raised, whatever the playtime.
        trust().checkAutoUpgrade(uuid("Xan"));
        assertEquals("NEW manual", level("Xan"));
    }

    @Test
    void punishmentsDowngradePerSwitch() throws Exception {
        set("Ann", "TRUSTED", true);
        // A ban drops TRUSTED straight to NEW, even when the level was set by hand.
        trust().onPunishment(uuid("Ann"), "BAN");
        assertEquals("NEW", level("Ann"));

        set("Ben", "TRUSTED", false);
        // WARN and TEMPMUTE each drop one level.
        trust().onPunishment(uuid("Ben"), "WARN");
        assertEquals("MEMBER", level("Ben"));
        trust().onPunishment(uuid("Ben"), "TEMPMUTE");
        assertEquals("NEW", level("Ben"));
        // At NEW, MUTE changes nothing and KICK lowers nothing, so the history keeps only two
        // rows.
        trust().onPunishment(uuid("Ben"), "MUTE");
        trust().onPunishment(uuid("Ben"), "KICK");
        assertEquals(List.of("TRUSTED>MEMBER WARN issued", "MEMBER>NEW TEMPMUTE issued"), query(
                "SELECT old_level || '>' || new_level || ' ' || reason FROM trust_history WHERE uuid = ? ORDER BY id", uuid("Ben")));

        Path file = dir.resolve("plugins/OllieModeration/protection.yml");
        Files.writeString(file, Files.readString(file).replace("on-ban: true", "on-ban: false")
                .replace("on-warn-or-mute: true", "on-warn-or-mute: false"));
        app().getFileManager().reload();
        set("Cal", "TRUSTED", false);
        // With both switches off, neither TEMPBAN nor WARN lowers the level.
        trust().onPunishment(uuid("Cal"), "TEMPBAN");
        trust().onPunishment(uuid("Cal"), "WARN");
        assertEquals("TRUSTED", level("Cal"));
    }

    @Test
    void minutesToNextLevel() throws Exception {
        played("Dee", 45);
        // 45 of the 60 minutes for MEMBER are played: 15 left.
        assertEquals(15, trust().getMinutesToNextLevel(uuid("Dee")));
        set("Dee", "MEMBER", false);
        // As MEMBER the goal is 600 minutes: 600 - 45 = 555.
        assertEquals(555, trust().getMinutesToNextLevel(uuid("Dee")));
        set("Dee", "TRUSTED", false);
        assertEquals(0, trust().getMinutesToNextLevel(uuid("Dee")));
        played("Eve", 90);
        // Eve is still NEW, but her 90 minutes already pass 60, so nothing is left.
        assertEquals(0, trust().getMinutesToNextLevel(uuid("Eve")));
    }
}
