/*
 * Checks the plug-in's start-up and its settings merge. One test asserts that the data files and
 * the database exist and that each command answers; the others edit config.yml or messages.yml on
 * disk, then restart or reload. restart stops the running console, which makes the players quit
 * and disables the plug-in, and builds a new one over the same folder, so the plug-in starts again
 * from the edited files.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Console;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    Path data(String file) {
        return dir.resolve("plugins/OllieModeration/" + file);
    }

    void restart() throws Exception {
        console.stop();
        // The new console writes into the same out list, so lines from both runs can be searched.
        console = new Console(dir.toFile(), out::add);
    }

    @Test
    void startCopiesFilesOpensDatabaseAndRegistersCommands() {
        for (String file : new String[]{"config.yml", "messages.yml", "protection.yml", "punishments.yml", "database.db"}) {
            assertTrue(Files.isRegularFile(data(file)), file);
        }
        // Each command is sent without arguments, so each should answer with usage or a refusal
        // rather than "Unknown command".
        String usage = text("console: /alts", "console: /case", "console: /history", "console: /restoreinv",
                "console: /timeline", "console: /home", "console: /homes", "console: /sethome");
        assertFalse(usage.contains("Unknown command"), usage);
        for (String expected : new String[]{"/alts <player>", "/case <id>", "/history <player>", "/restoreinv <player>",
                "/timeline <player>"}) {
            assertTrue(usage.contains(expected), expected);
        }
        // Three of the commands refuse the console; split with -1 counts each occurrence.
        assertEquals(3, usage.split("Only players can use this command", -1).length - 1, usage);
    }

    @Test
    void missingKeysComeBackWithUserValuesKept() throws Exception {
        // Removes one key and gives two others user values, so the merge has a key to restore and
        // values it must keep.
        String config = Files.readString(data("config.yml"))
                .replace("  default-limit: 3\n", "")
                .replace("teleport-delay: 3", "teleport-delay: 7")
                .replace("blacklisted-worlds: []", "blacklisted-worlds:\n    - world_nether\n    - world_the_end");
        Files.writeString(data("config.yml"), config);
        restart();
        String merged = Files.readString(data("config.yml"));
        // The removed key comes back with its default, while the user's 7 and the world list
        // survive.
        assertTrue(merged.contains("  default-limit: 3\n"), merged);
        assertTrue(merged.contains("teleport-delay: 7"), merged);
        assertEquals(java.util.List.of("world_nether", "world_the_end"),
                app().getFileManager().getSettings().getStringList("homes.blacklisted-worlds"));
        // The merge logs each key it adds back.
        assertTrue(out.stream().anyMatch(l -> l.contains("Added missing key: homes.default-limit")), String.join("\n", out));

        // reload() merges too: a removed message comes back, an edited one stays edited.
        String messages = Files.readString(data("messages.yml"))
                .replaceAll("case-deleted: .*\n", "")
                .replace("&cThat is not a valid case id.", "&cBad id!");
        // Drops the case-deleted line and rewords the invalid-id message.
        Files.writeString(data("messages.yml"), messages);
        app().getFileManager().reload();
        String reloaded = Files.readString(data("messages.yml"));
        assertTrue(reloaded.contains("case-deleted: \"%prefix% &aCase #%id% deleted.\""), reloaded);
        // The edited message is the one /case sends for a bad id.
        assertTrue(text("console: /case x").contains("&cBad id!"));
    }

    @Test
    void mergeKeepsListItemsWrittenAtTheKeysIndent() throws Exception {
        // "key:\n- item" with the dash at the key's own indent is valid YAML (and how the server
        // itself saves lists); the user's items must survive the merge.
        String config = Files.readString(data("config.yml"))
                .replace("  default-limit: 3\n", "")
                .replace("blacklisted-worlds: []", "blacklisted-worlds:\n  - world_nether");
        // Also removes default-limit, so the merge has a key to add back while the list is
        // present.
        Files.writeString(data("config.yml"), config);
        restart();
        // The third argument prints the merged file when the check fails.
        assertEquals(java.util.List.of("world_nether"),
                app().getFileManager().getSettings().getStringList("homes.blacklisted-worlds"),
                Files.readString(data("config.yml")));
    }
}
