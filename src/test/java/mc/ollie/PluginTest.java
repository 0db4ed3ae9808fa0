package mc.ollie;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the plug-in in a temporary folder and plays console lines. */
abstract class PluginTest {
    @TempDir Path dir;
    Console console;
    final List<String> out = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        console = new Console(dir.toFile(), out::add);
    }

    @AfterEach
    void stop() {
        console.stop();
    }

    App app() {
        return (App) Bukkit.getServer().getPlugin();
    }

    /** Runs the lines and returns the output they produced. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) console.execute(line);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** The output joined by newlines, for contains checks. */
    String text(String... lines) {
        return String.join("\n", run(lines));
    }

    void sql(String statement, Object... params) throws Exception {
        try (PreparedStatement ps = app().getDatabaseManager().getConnection().prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    /** The first column of each row, as text. */
    List<String> query(String statement, Object... params) throws Exception {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement ps = app().getDatabaseManager().getConnection().prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    /** The raw slot of the first item line of "view NAME" that contains the text. */
    int slotOf(String viewer, String text) {
        for (String line : run("view " + viewer)) {
            if (line.startsWith("[view] ") && line.contains(text) && line.indexOf(':') > 0) {
                return Integer.parseInt(line.substring(7, line.indexOf(':')));
            }
        }
        throw new AssertionError("no item with " + text + " in the view of " + viewer);
    }

    /** Adds a case row as the punishment part of the larger program would; returns its id. */
    int addCase(String type, String name, long issuedAt, boolean active) throws Exception {
        sql("INSERT INTO cases (type, player_uuid, player_name, reason, issued_by, issued_at, active) VALUES (?, ?, ?, ?, ?, ?, ?)",
                type, uuid(name), name, type.toLowerCase() + " reason", "Mod", String.valueOf(issuedAt), active ? 1 : 0);
        return Integer.parseInt(query("SELECT MAX(id) FROM cases").get(0));
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
