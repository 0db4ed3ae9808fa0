/*
 * The plug-in's SQLite store, one database.db file in the data folder. The constructor opens it
 * and creates every table; close() shuts it on disable. Each member runs one or two small
 * parameterised statements and hands back plain record objects, newest first for lists. SQL
 * errors are logged as warnings and give an empty, null, zero or false result instead of throwing.
 * All times are epoch milliseconds.
 *
 * Written by other parts of the larger program, so no writer exists here: cases, notes,
 * vpn_cache, and the FREEZE/UNFREEZE rows of audit_log. Their tables ship here so the readers work.
 */
package mc.ollie;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One Connection is shared by every method here, and HistoryCommand calls getCasesByPlayerUuid
 * from an asynchronous scheduler task.
 */
public class DatabaseManager {

    private final App plugin;
    /**
     * Stays null when the driver cannot open the file; close() checks for that.
     */
    private Connection connection;

    /**
     * IF NOT EXISTS makes it harmless to run these on every enable, but it also leaves an existing
     * table untouched, so a column added here never reaches a database file that already has that
     * table.
     */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                    + " ip TEXT, join_time INTEGER NOT NULL, quit_time INTEGER)",
            "CREATE TABLE IF NOT EXISTS ip_history (uuid TEXT NOT NULL, ip TEXT NOT NULL,"
                    + " first_seen INTEGER NOT NULL, last_seen INTEGER NOT NULL, PRIMARY KEY (uuid, ip))",
            "CREATE TABLE IF NOT EXISTS name_history (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                    + " name TEXT NOT NULL, changed_at INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS trust (uuid TEXT PRIMARY KEY, level TEXT NOT NULL, manual INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS trust_history (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                    + " old_level TEXT, new_level TEXT, reason TEXT, changed_by TEXT, time INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS homes (uuid TEXT NOT NULL, name TEXT NOT NULL, world TEXT NOT NULL,"
                    + " x REAL, y REAL, z REAL, yaw REAL, pitch REAL, PRIMARY KEY (uuid, name))",
            "CREATE TABLE IF NOT EXISTS snapshots (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                    + " reason TEXT, time INTEGER NOT NULL, world TEXT, xp_level INTEGER, death_cause TEXT,"
                    + " inventory_data TEXT, armor_data TEXT, offhand_data TEXT, enderchest_data TEXT)",
            "CREATE TABLE IF NOT EXISTS deaths (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                    + " cause TEXT, world TEXT, x REAL, y REAL, z REAL, snapshot_id INTEGER, time INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS pending_restores (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                    + " snapshot_id INTEGER NOT NULL, type TEXT NOT NULL, restored_by TEXT)",
            // issued_at and expires_at hold epoch milliseconds as text; a null expires_at never expires.
            "CREATE TABLE IF NOT EXISTS cases (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL,"
                    + " player_uuid TEXT, player_name TEXT, reason TEXT, issued_by TEXT, issued_at TEXT,"
                    + " expires_at TEXT, active INTEGER NOT NULL DEFAULT 1, chat_log TEXT)",
            "CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                    + " note TEXT, added_by TEXT, added_at TEXT)",
            "CREATE TABLE IF NOT EXISTS vpn_cache (ip TEXT PRIMARY KEY, is_vpn INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS audit_log (id INTEGER PRIMARY KEY AUTOINCREMENT, actor_name TEXT,"
                    + " actor_uuid TEXT, action TEXT NOT NULL, target TEXT, details TEXT, timestamp TEXT)"
    };

    public DatabaseManager(App plugin) {
        this.plugin = plugin;
        File folder = plugin.getDataFolder();
        // The SQLite driver creates database.db itself but needs its folder to exist.
        if (!folder.exists()) folder.mkdirs();
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "database.db").getPath());
            try (Statement st = connection.createStatement()) {
                // Tables are created in array order. The first failing statement ends the loop,
                // and the rest are skipped with a single warning.
                for (String sql : TABLES) st.executeUpdate(sql);
            }
        } catch (SQLException e) {
            // The constructor still returns normally, so the plug-in keeps running with a null or
            // partly set up connection.
            plugin.getLogger().warning("Could not open the database: " + e.getMessage());
        }
    }

    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not close the database: " + e.getMessage());
        }
    }

    /**
     * Exposes the raw connection for statements that these helpers do not cover.
     */
    public Connection getConnection() {
        return connection;
    }

    // ─── Statement helpers ───

    private interface RowReader<T> {
        /**
         * Reads the current row only. The record constructors below match this shape, which is why
         * SessionInfo::new and the others can be passed directly.
         */
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Binds params to placeholders 1, 2, 3 and so on in order, and setObject lets the driver pick
     * the SQL type from the Java value. The caller owns the statement and must close it, as update
     * and query do with try-with-resources.
     */
    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /**
     * Errors are only logged, so callers cannot tell a failed write from a successful one.
     */
    private void update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Database error: " + e.getMessage());
        }
    }

    /**
     * Reads every row into memory. If reading fails partway, the rows collected so far are still
     * returned after the warning.
     */
    private <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
        List<T> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) rows.add(reader.read(rs));
        } catch (SQLException e) {
            plugin.getLogger().warning("Database error: " + e.getMessage());
        }
        return rows;
    }

    /** The first row, or null when there is none. */
    private <T> T first(String sql, RowReader<T> reader, Object... params) {
        // Runs the full query and keeps the first row, so callers that could match many rows add
        // LIMIT 1. Aggregate queries such as COUNT or MAX always give one row, so for them null
        // means only an SQL error.
        List<T> rows = query(sql, reader, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ─── Sessions, IPs and names ───

    public void startPlayerSession(String uuid, String ip) {
        // quit_time is left null until endPlayerSession fills it.
        update("INSERT INTO sessions (uuid, ip, join_time) VALUES (?, ?, ?)", uuid, ip, System.currentTimeMillis());
    }

    /** Closes every open session of the player (quit_time null or 0). */
    public void endPlayerSession(String uuid) {
        // Any older session left open, for example after a crash, gets this same quit time too.
        update("UPDATE sessions SET quit_time = ? WHERE uuid = ? AND (quit_time IS NULL OR quit_time = 0)",
                System.currentTimeMillis(), uuid);
    }

    public List<SessionInfo> getPlayerSessions(String uuid, int limit) {
        // id DESC breaks ties between sessions with the same join time, newest insert first.
        return query("SELECT join_time, quit_time FROM sessions WHERE uuid = ? ORDER BY join_time DESC, id DESC LIMIT ?",
                SessionInfo::new, uuid, limit);
    }

    /** An open session counts up to now. */
    public long getPlaytimeMinutes(String uuid) {
        // An open session is measured up to now. With a closed session from 1000 to 61000 and an
        // open one that joined 120000 ms ago, the total is 60000 + 120000 = 180000 ms, or 3
        // minutes. Integer division rounds down, and COALESCE turns the null SUM of a player with
        // no sessions into 0.
        Long millis = first("SELECT COALESCE(SUM(CASE WHEN quit_time IS NULL OR quit_time = 0 THEN ? ELSE quit_time END"
                + " - join_time), 0) FROM sessions WHERE uuid = ?", rs -> rs.getLong(1), System.currentTimeMillis(), uuid);
        return millis == null ? 0 : millis / 60000;
    }

    /** The newest session's join time, 0 when there is none. */
    public long getLastSessionTime(String uuid) {
        // MAX gives SQL NULL when there are no rows, and getLong reads that as 0. So null here
        // means only an SQL error.
        Long time = first("SELECT MAX(join_time) FROM sessions WHERE uuid = ?", rs -> rs.getLong(1), uuid);
        return time == null ? 0 : time;
    }

    /** Records a new IP for the player, or refreshes the last-seen time of a known one. */
    public void trackIp(String uuid, String ip) {
        long now = System.currentTimeMillis();
        // On a repeat (uuid, ip) pair, only last_seen takes the new value from the proposed row
        // (excluded), so first_seen keeps the time of the first visit.
        update("INSERT INTO ip_history (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?)"
                + " ON CONFLICT (uuid, ip) DO UPDATE SET last_seen = excluded.last_seen", uuid, ip, now, now);
    }

    public List<IpHistoryEntry> getIpHistory(String uuid) {
        return query("SELECT ip, first_seen, last_seen FROM ip_history WHERE uuid = ? ORDER BY last_seen DESC",
                IpHistoryEntry::new, uuid);
    }

    /** Adds a row only when the name differs from the last known one. */
    public void trackName(String uuid, String name) {
        // name must not be null. The comparison is case-sensitive, so a change in letter case
        // alone adds a row, and a player with no history always gets one.
        if (name.equals(getLastKnownName(uuid))) return;
        update("INSERT INTO name_history (uuid, name, changed_at) VALUES (?, ?, ?)", uuid, name, System.currentTimeMillis());
    }

    public List<NameHistoryEntry> getNameHistory(String uuid) {
        // id DESC orders two changes recorded in the same millisecond.
        return query("SELECT name, changed_at FROM name_history WHERE uuid = ? ORDER BY changed_at DESC, id DESC",
                NameHistoryEntry::new, uuid);
    }

    public String getLastKnownName(String uuid) {
        return first("SELECT name FROM name_history WHERE uuid = ? ORDER BY changed_at DESC, id DESC LIMIT 1",
                rs -> rs.getString(1), uuid);
    }

    /** The newest player to have used the name, ignoring case; null when nobody has. */
    public String getUuidByName(String name) {
        // NOCASE only folds ASCII letters. The match uses any past name, so the result may be a
        // player who has since changed name.
        return first("SELECT uuid FROM name_history WHERE name = ? COLLATE NOCASE ORDER BY changed_at DESC, id DESC LIMIT 1",
                rs -> rs.getString(1), name);
    }

    // ─── Alts and VPN ───

    /** Other players sharing any recorded IP with this one, most recently seen first. */
    public List<String> getAltUuids(String uuid) {
        // Self-join on shared IPs. GROUP BY gives each other player once, even when several IPs
        // are shared, and MAX uses their latest last_seen on any shared IP. For example, with B
        // last seen on a shared IP at 500 and C at 900, the order is C, B. An empty list means no
        // shared IP.
        return query("SELECT b.uuid FROM ip_history a JOIN ip_history b ON a.ip = b.ip"
                + " WHERE a.uuid = ? AND b.uuid <> ? GROUP BY b.uuid ORDER BY MAX(b.last_seen) DESC",
                rs -> rs.getString(1), uuid, uuid);
    }

    public VpnCacheEntry getVpnCache(String ip) {
        // Null means the IP has no cached row, as distinct from a cached non-VPN result.
        return first("SELECT is_vpn FROM vpn_cache WHERE ip = ?", VpnCacheEntry::new, ip);
    }

    // ─── Cases ───

    public CaseInfo getCase(int id) {
        // SELECT * is fine here because CaseInfo reads the columns by name.
        return first("SELECT * FROM cases WHERE id = ?", CaseInfo::new, id);
    }

    public List<CaseInfo> getCasesByPlayerUuid(String uuid) {
        // The cast sorts numerically. As text, "999" would sort above "1000".
        return query("SELECT * FROM cases WHERE player_uuid = ? ORDER BY CAST(issued_at AS INTEGER) DESC, id DESC",
                CaseInfo::new, uuid);
    }

    public int getCaseCountByPlayer(String name) {
        // The name match ignores case and counts both active and resolved cases.
        Integer count = first("SELECT COUNT(*) FROM cases WHERE player_name = ? COLLATE NOCASE", rs -> rs.getInt(1), name);
        return count == null ? 0 : count;
    }

    public void resolveCase(int id) {
        // Keeps the row for history; deleteCase removes it entirely.
        update("UPDATE cases SET active = 0 WHERE id = ?", id);
    }

    public void deleteCase(int id) {
        update("DELETE FROM cases WHERE id = ?", id);
    }

    public boolean isBanned(String uuid) {
        // Both types are passed in upper case and compared with UPPER(type), so a stored "ban"
        // also matches.
        return hasActiveCase(uuid, "BAN", "TEMPBAN");
    }

    public boolean isMuted(String uuid) {
        return hasActiveCase(uuid, "MUTE", "TEMPMUTE");
    }

    /** An active case of either type whose expiry is empty or still ahead. */
    private boolean hasActiveCase(String uuid, String type, String tempType) {
        // An empty or null expiry counts as permanent. Otherwise the cast text must be later than
        // now: with expires_at "1700" and a current time of 2000 the case counts as expired. Text
        // that is not a number casts to 0, so it counts as expired too.
        return first("SELECT 1 FROM cases WHERE player_uuid = ? AND active = 1 AND UPPER(type) IN (?, ?)"
                + " AND (expires_at IS NULL OR expires_at = '' OR CAST(expires_at AS INTEGER) > ?) LIMIT 1",
                rs -> true, uuid, type, tempType, System.currentTimeMillis()) != null;
    }

    /** Any case issued within the last `days` days. */
    public boolean hasRecentCase(String uuid, int days) {
        // The long literal keeps the multiplication in long. For 30 days the result is
        // 2,592,000,000, which would overflow int. Both active and resolved cases count.
        long since = System.currentTimeMillis() - days * 86_400_000L;
        return first("SELECT 1 FROM cases WHERE player_uuid = ? AND CAST(issued_at AS INTEGER) >= ? LIMIT 1",
                rs -> true, uuid, since) != null;
    }

    // ─── Audit log ───

    public void logAction(String actorName, String actorUuid, String action, String target, String details) {
        // timestamp is stored as text of epoch milliseconds, unlike the INTEGER time columns of
        // the other tables.
        update("INSERT INTO audit_log (actor_name, actor_uuid, action, target, details, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
                actorName, actorUuid, action, target, details, String.valueOf(System.currentTimeMillis()));
    }

    // ─── Trust ───

    /** Null for a player with no record. */
    public TrustInfo getTrust(String uuid) {
        // getBoolean reads the stored 0 or 1 of manual.
        return first("SELECT level, manual FROM trust WHERE uuid = ?", TrustInfo::new, uuid);
    }

    public void setTrust(String uuid, String level, boolean manual) {
        // uuid is the primary key, so each player keeps one row, which is replaced on every call.
        update("INSERT OR REPLACE INTO trust (uuid, level, manual) VALUES (?, ?, ?)", uuid, level, manual ? 1 : 0);
    }

    public void addTrustHistory(String uuid, String oldLevel, String newLevel, String reason, String changedBy) {
        update("INSERT INTO trust_history (uuid, old_level, new_level, reason, changed_by, time) VALUES (?, ?, ?, ?, ?, ?)",
                uuid, oldLevel, newLevel, reason, changedBy, System.currentTimeMillis());
    }

    public List<TrustHistoryEntry> getTrustHistory(String uuid, int limit) {
        // Newest first, with at most limit rows.
        return query("SELECT time, old_level, new_level, reason FROM trust_history WHERE uuid = ?"
                + " ORDER BY time DESC, id DESC LIMIT ?", TrustHistoryEntry::new, uuid, limit);
    }

    // ─── Homes ───

    /** Inserts the home, or replaces the player's home of the same name. */
    public void setHome(String uuid, String name, String world, double x, double y, double z, float yaw, float pitch) {
        // Names use SQLite's default case-sensitive comparison, so "Base" and "base" are two
        // separate homes.
        update("INSERT OR REPLACE INTO homes (uuid, name, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                uuid, name, world, x, y, z, yaw, pitch);
    }

    public HomeInfo getHome(String uuid, String name) {
        // Null when the player has no home of that exact name.
        return first("SELECT * FROM homes WHERE uuid = ? AND name = ?", HomeInfo::new, uuid, name);
    }

    public List<HomeInfo> getHomes(String uuid) {
        // Sorted in binary order, so upper-case names come before lower-case ones.
        return query("SELECT * FROM homes WHERE uuid = ? ORDER BY name", HomeInfo::new, uuid);
    }

    public List<String> getHomeNames(String uuid) {
        return query("SELECT name FROM homes WHERE uuid = ? ORDER BY name", rs -> rs.getString(1), uuid);
    }

    public int getHomeCount(String uuid) {
        // Counts rows for this uuid only, and gives 0 for a player with none.
        Integer count = first("SELECT COUNT(*) FROM homes WHERE uuid = ?", rs -> rs.getInt(1), uuid);
        return count == null ? 0 : count;
    }

    public void deleteHome(String uuid, String name) {
        // Removing a name that does not exist changes nothing and raises no error.
        update("DELETE FROM homes WHERE uuid = ? AND name = ?", uuid, name);
    }

    // ─── Snapshots, deaths and pending restores ───

    /** Stores a snapshot taken now and returns its id, or -1 on failure. */
    public int saveSnapshot(String uuid, String reason, String world, int xpLevel, String deathCause,
                            String inventoryData, String armorData, String offhandData, String enderchestData) {
        // RETURNING hands back the new id from the same statement.
        Integer id = first("INSERT INTO snapshots (uuid, reason, time, world, xp_level, death_cause, inventory_data,"
                + " armor_data, offhand_data, enderchest_data) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id",
                rs -> rs.getInt(1), uuid, reason, System.currentTimeMillis(), world, xpLevel, deathCause,
                inventoryData, armorData, offhandData, enderchestData);
        // first returns null when the insert fails, which becomes -1 here.
        return id == null ? -1 : id;
    }

    public SnapshotInfo getSnapshot(int id) {
        // Null when no snapshot has that id.
        return first("SELECT * FROM snapshots WHERE id = ?", SnapshotInfo::new, id);
    }

    public List<SnapshotInfo> getSnapshots(String uuid, int limit) {
        return query("SELECT * FROM snapshots WHERE uuid = ? ORDER BY time DESC, id DESC LIMIT ?",
                SnapshotInfo::new, uuid, limit);
    }

    /** Keeps only the player's newest `keep` snapshots. */
    public void deleteOldSnapshots(String uuid, int keep) {
        // The subquery picks the ids to keep. With keep 50 and 52 stored, the two oldest are
        // deleted. With keep 0 the subquery is empty and every snapshot goes, and in SQLite a
        // negative LIMIT means no limit, so nothing is deleted.
        update("DELETE FROM snapshots WHERE uuid = ? AND id NOT IN"
                + " (SELECT id FROM snapshots WHERE uuid = ? ORDER BY time DESC, id DESC LIMIT ?)", uuid, uuid, keep);
    }

    public void recordDeath(String uuid, String cause, String world, double x, double y, double z, int snapshotId) {
        // The schema has no foreign key, so a -1 from a failed saveSnapshot is stored as it is.
        update("INSERT INTO deaths (uuid, cause, world, x, y, z, snapshot_id, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                uuid, cause, world, x, y, z, snapshotId, System.currentTimeMillis());
    }

    public List<DeathInfo> getDeaths(String uuid, int limit) {
        // Newest first; getInt reads a null snapshot_id as 0.
        return query("SELECT time, cause, snapshot_id FROM deaths WHERE uuid = ? ORDER BY time DESC, id DESC LIMIT ?",
                DeathInfo::new, uuid, limit);
    }

    public void addPendingRestore(String uuid, int snapshotId, String type, String restoredBy) {
        update("INSERT INTO pending_restores (uuid, snapshot_id, type, restored_by) VALUES (?, ?, ?, ?)",
                uuid, snapshotId, type, restoredBy);
    }

    /** Oldest first, so restores are applied in the order staff queued them and the last one wins. */
    public List<PendingRestore> getPendingRestores(String uuid) {
        // Each applied row is removed by its id through removePendingRestore.
        return query("SELECT * FROM pending_restores WHERE uuid = ? ORDER BY id", PendingRestore::new, uuid);
    }

    public void removePendingRestore(int id) {
        update("DELETE FROM pending_restores WHERE id = ?", id);
    }

    // ─── Notes ───

    public List<NoteInfo> getNotesByUuid(String uuid) {
        // As with cases, the cast orders added_at numerically rather than as text.
        return query("SELECT note, added_by, added_at FROM notes WHERE uuid = ? ORDER BY CAST(added_at AS INTEGER) DESC, id DESC",
                NoteInfo::new, uuid);
    }

    // ─── Records, each read from one result row ───

    public static class TrustInfo {
        public final String level;
        public final boolean manual;

        /**
         * Reads by column name, so every query feeding this record must select level and manual.
         */
        TrustInfo(ResultSet rs) throws SQLException {
            level = rs.getString("level");
            manual = rs.getBoolean("manual");
        }
    }

    public static class IpHistoryEntry {
        public final String ip;
        public final long firstSeen, lastSeen;

        /**
         * The timestamps are epoch milliseconds.
         */
        IpHistoryEntry(ResultSet rs) throws SQLException {
            ip = rs.getString("ip");
            firstSeen = rs.getLong("first_seen");
            lastSeen = rs.getLong("last_seen");
        }
    }

    public static class VpnCacheEntry {
        public final boolean isVpn;

        /**
         * is_vpn is stored as 0 or 1, and getBoolean turns it into false or true.
         */
        VpnCacheEntry(ResultSet rs) throws SQLException {
            isVpn = rs.getBoolean("is_vpn");
        }
    }

    public static class CaseInfo {
        public final int id;
        public final String type, playerName, reason, issuedBy;
        /** Epoch milliseconds as text; expiresAt is null when the case never expires. */
        public final String issuedAt, expiresAt;
        public final boolean active;
        public final String chatLog;

        /**
         * Needs every column read here, which the SELECT * queries supply. player_uuid is not
         * kept.
         */
        CaseInfo(ResultSet rs) throws SQLException {
            id = rs.getInt("id");
            type = rs.getString("type");
            playerName = rs.getString("player_name");
            reason = rs.getString("reason");
            issuedBy = rs.getString("issued_by");
            issuedAt = rs.getString("issued_at");
            expiresAt = rs.getString("expires_at");
            active = rs.getBoolean("active");
            chatLog = rs.getString("chat_log");
        }
    }

    public static class HomeInfo {
        public final String name, world;
        public final double x, y, z;
        public final float yaw, pitch;

        /**
         * The record has no owner uuid, since every query already filters by it.
         */
        HomeInfo(ResultSet rs) throws SQLException {
            name = rs.getString("name");
            world = rs.getString("world");
            x = rs.getDouble("x");
            y = rs.getDouble("y");
            z = rs.getDouble("z");
            yaw = rs.getFloat("yaw");
            pitch = rs.getFloat("pitch");
        }
    }

    public static class SnapshotInfo {
        public final int id;
        public final String playerUuid, reason;
        public final long time;
        public final String world;
        public final int xpLevel;
        public final String deathCause, inventoryData, armorData, offhandData, enderchestData;

        /**
         * playerUuid comes from the uuid column.
         */
        SnapshotInfo(ResultSet rs) throws SQLException {
            id = rs.getInt("id");
            playerUuid = rs.getString("uuid");
            reason = rs.getString("reason");
            time = rs.getLong("time");
            world = rs.getString("world");
            xpLevel = rs.getInt("xp_level");
            deathCause = rs.getString("death_cause");
            inventoryData = rs.getString("inventory_data");
            armorData = rs.getString("armor_data");
            offhandData = rs.getString("offhand_data");
            enderchestData = rs.getString("enderchest_data");
        }
    }

    public static class SessionInfo {
        /** quitTime is 0 while the session is open. */
        public final long joinTime, quitTime;

        /**
         * getLong reads SQL NULL as 0, which is how an open session's quitTime becomes 0.
         */
        SessionInfo(ResultSet rs) throws SQLException {
            joinTime = rs.getLong("join_time");
            quitTime = rs.getLong("quit_time");
        }
    }

    public static class DeathInfo {
        public final long time;
        public final String cause;
        public final int snapshotId;

        /**
         * A null snapshot_id reads as 0.
         */
        DeathInfo(ResultSet rs) throws SQLException {
            time = rs.getLong("time");
            cause = rs.getString("cause");
            snapshotId = rs.getInt("snapshot_id");
        }
    }

    public static class NameHistoryEntry {
        public final String name;
        public final long changedAt;

        /**
         * changedAt is epoch milliseconds.
         */
        NameHistoryEntry(ResultSet rs) throws SQLException {
            name = rs.getString("name");
            changedAt = rs.getLong("changed_at");
        }
    }

    public static class TrustHistoryEntry {
        public final long time;
        public final String oldLevel, newLevel, reason; // oldLevel is null for a first record

        /**
         * Matches the four columns that getTrustHistory selects.
         */
        TrustHistoryEntry(ResultSet rs) throws SQLException {
            time = rs.getLong("time");
            oldLevel = rs.getString("old_level");
            newLevel = rs.getString("new_level");
            reason = rs.getString("reason");
        }
    }

    public static class NoteInfo {
        /** addedAt is epoch milliseconds as text. */
        public final String note, addedBy, addedAt;

        /**
         * Matches the three columns that getNotesByUuid selects.
         */
        NoteInfo(ResultSet rs) throws SQLException {
            note = rs.getString("note");
            addedBy = rs.getString("added_by");
            addedAt = rs.getString("added_at");
        }
    }

    public static class PendingRestore {
        public final int id, snapshotId;
        public final String type, restoredBy;

        /**
         * restoredBy may be null, since the column allows it.
         */
        PendingRestore(ResultSet rs) throws SQLException {
            id = rs.getInt("id");
            snapshotId = rs.getInt("snapshot_id");
            type = rs.getString("type");
            restoredBy = rs.getString("restored_by");
        }
    }
}
