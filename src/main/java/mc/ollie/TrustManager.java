/*
 * Tracks each player's trust level as one of three strings, NEW, MEMBER or TRUSTED, stored through
 * DatabaseManager along with a history entry for every change. Levels rise automatically from
 * playtime and a clean record, checked for online players on a repeating asynchronous timer.
 * Punishments push them back down. Thresholds and downgrade switches come from protection.yml,
 * with defaults built into the code. A manual flag stops automatic upgrades but not punishment
 * downgrades.
 */
package mc.ollie;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class TrustManager {

    private final App plugin;
    private BukkitTask periodicTask;

    public static final String NEW = "NEW";
    public static final String MEMBER = "MEMBER";
    public static final String TRUSTED = "TRUSTED";

    public TrustManager(App plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Both the delay and the period are 20 × 60 × 5 = 6000 ticks, which at 20 ticks per second
        // is five minutes. The first check therefore happens five minutes after start().
        periodicTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                checkAutoUpgrade(player.getUniqueId().toString());
            }
        }, 20L * 60 * 5, 20L * 60 * 5);
    }

    public void stop() {
        if (periodicTask != null) periodicTask.cancel();
    }

    public String getTrustLevel(String uuid) {
        DatabaseManager.TrustInfo info = plugin.getDatabaseManager().getTrust(uuid);
        // A player with no stored record is reported as NEW.
        if (info == null) return NEW;
        return info.level;
    }

    public boolean isManual(String uuid) {
        DatabaseManager.TrustInfo info = plugin.getDatabaseManager().getTrust(uuid);
        return info != null && info.manual;
    }

    public void setTrust(String uuid, String level, boolean manual, String reason, String changedBy) {
        String previous = getTrustLevel(uuid);
        // Setting a level equal to the current one writes nothing: neither the manual flag nor a
        // history row.
        if (previous.equals(level)) return;
        plugin.getDatabaseManager().setTrust(uuid, level, manual);
        plugin.getDatabaseManager().addTrustHistory(uuid, previous, level, reason, changedBy);
    }

    public void resetTrust(String uuid, String changedBy) {
        String previous = getTrustLevel(uuid);
        // Writes even when the player is already NEW, so this also clears the manual flag.
        plugin.getDatabaseManager().setTrust(uuid, NEW, false);
        plugin.getDatabaseManager().addTrustHistory(uuid, previous, NEW, "Manual reset", changedBy);
    }

    public void initPlayer(String uuid) {
        DatabaseManager.TrustInfo info = plugin.getDatabaseManager().getTrust(uuid);
        if (info == null) {
            plugin.getDatabaseManager().setTrust(uuid, NEW, false);
            // The previous level is recorded as null to mark that no earlier record existed.
            plugin.getDatabaseManager().addTrustHistory(uuid, null, NEW, "First join", "SYSTEM");
        }
    }

    public void checkAutoUpgrade(String uuid) {
        if (isManual(uuid)) return;

        FileConfiguration config = plugin.getFileManager().getProtection();
        String current = getTrustLevel(uuid);
        long playtime = plugin.getDatabaseManager().getPlaytimeMinutes(uuid);
        boolean hasActivePunishment = plugin.getDatabaseManager().isBanned(uuid)
                || plugin.getDatabaseManager().isMuted(uuid);
        boolean clean = !hasActivePunishment;

        // At most one step is taken per call. A NEW player with 700 minutes becomes MEMBER on this
        // run and TRUSTED on a later run.
        if (current.equals(NEW)) {
            long required = config.getLong("trust.member-playtime-minutes", 60);
            if (playtime >= required && clean) {
                setTrust(uuid, MEMBER, false, "Playtime reached " + playtime + "m", "SYSTEM");
            }
        } else if (current.equals(MEMBER)) {
            long required = config.getLong("trust.trusted-playtime-minutes", 600);
            int cleanDays = config.getInt("trust.trusted-clean-days", 14);
            // With the defaults, a MEMBER needs at least 600 minutes, no active ban or mute, and
            // hasRecentCase(uuid, 14) to return false.
            if (playtime >= required && clean
                    && !plugin.getDatabaseManager().hasRecentCase(uuid, cleanDays)) {
                setTrust(uuid, TRUSTED, false, "Playtime reached " + playtime + "m, clean record", "SYSTEM");
            }
        }
    }

    public void onPunishment(String uuid, String type) {
        FileConfiguration config = plugin.getFileManager().getProtection();
        String current = getTrustLevel(uuid);

        if (type.equals("BAN") || type.equals("TEMPBAN")) {
            if (config.getBoolean("trust.downgrade.on-ban", true) && !current.equals(NEW)) {
                // A ban drops any level straight to NEW and clears the manual flag, so automatic
                // upgrades apply again afterwards.
                setTrust(uuid, NEW, false, type + " issued", "SYSTEM");
            }
        } else if (type.equals("WARN") || type.equals("MUTE") || type.equals("TEMPMUTE")) {
            if (config.getBoolean("trust.downgrade.on-warn-or-mute", true)) {
                // TRUSTED becomes MEMBER and MEMBER becomes NEW. NEW maps to itself, so no change
                // is recorded. Types other than those listed are ignored.
                String downgraded = downgradeOne(current);
                if (!downgraded.equals(current)) {
                    setTrust(uuid, downgraded, false, type + " issued", "SYSTEM");
                }
            }
        }
    }

    private String downgradeOne(String level) {
        switch (level) {
            case TRUSTED: return MEMBER;
            case MEMBER: return NEW;
            // Unknown level strings also map to NEW.
            default: return NEW;
        }
    }

    /**
     * Ranks the levels for numeric comparison: TRUSTED 2, MEMBER 1, and 0 for NEW or anything
     * unrecognised.
     */
    public static int levelToInt(String level) {
        switch (level) {
            case TRUSTED: return 2;
            case MEMBER: return 1;
            default: return 0;
        }
    }

    public long getMinutesToNextLevel(String uuid) {
        FileConfiguration config = plugin.getFileManager().getProtection();
        String level = getTrustLevel(uuid);
        long playtime = plugin.getDatabaseManager().getPlaytimeMinutes(uuid);

        if (level.equals(NEW)) {
            long required = config.getLong("trust.member-playtime-minutes", 60);
            // For example, 45 minutes against a requirement of 60 gives 15, and an overshoot is
            // clamped to 0. Only playtime is counted, not the clean-record conditions.
            return Math.max(0, required - playtime);
        } else if (level.equals(MEMBER)) {
            long required = config.getLong("trust.trusted-playtime-minutes", 600);
            return Math.max(0, required - playtime);
        }

        return 0;
    }
}
