/*
 * Keeps four YAML files in the plugin's data folder (config.yml, messages.yml, punishments.yml,
 * protection.yml) and hands out their loaded configurations. setup() copies each bundled file into
 * place if it is absent, then mergeDefaults rewrites the disk copy line by line. Key lines are
 * located by mapLinesToKeys, so the rewrite follows the bundled layout but keeps values already on
 * disk. Only after that is each file loaded into its field. setup() must run before reload() or
 * the getters, because it assigns the File fields that reload() reads.
 */
package mc.ollie;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages plugin configuration files with automatic default seeding and key migration.
 *
 * On startup/reload, if a config file already exists but lacks keys that are present
 * in the bundled default, it is rewritten following the bundled layout while keeping
 * the existing user values.
 */
public class FileManager {

    /**
     * Supplies the data folder, bundled resources, the logger and the main config that
     * getSettings() returns.
     */
    private final App plugin;

    /**
     * Assigned only in setup(); reload() reuses it and does not rebuild it.
     */
    private File messagesFile;
    private FileConfiguration messagesConfig;

    private File punishmentsFile;
    private FileConfiguration punishmentsConfig;

    private File protectionFile;
    private FileConfiguration protectionConfig;

    public FileManager(App plugin) {
        this.plugin = plugin;
    }

    public void setup() {
        // Writes config.yml only when it is absent, so a merge below always has a disk file to
        // compare against.
        plugin.saveDefaultConfig();
        mergeDefaults("config.yml");

        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) plugin.saveResource("messages.yml", false);
        // Merging happens before loading, so the loaded configuration already contains any keys
        // that were just added.
        mergeDefaults("messages.yml");
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        punishmentsFile = new File(plugin.getDataFolder(), "punishments.yml");
        if (!punishmentsFile.exists()) plugin.saveResource("punishments.yml", false);
        mergeDefaults("punishments.yml");
        punishmentsConfig = YamlConfiguration.loadConfiguration(punishmentsFile);

        protectionFile = new File(plugin.getDataFolder(), "protection.yml");
        if (!protectionFile.exists()) plugin.saveResource("protection.yml", false);
        mergeDefaults("protection.yml");
        protectionConfig = YamlConfiguration.loadConfiguration(protectionFile);
    }

    /**
     * When the on-disk file is missing keys from the bundled default, rewrites it
     * using the bundled default as a template. Scalar values and list entries that
     * already exist on disk are kept; all other lines, including comments, come
     * from the template.
     */
    private void mergeDefaults(String fileName) {
        File diskFile = new File(plugin.getDataFolder(), fileName);
        // Nothing to merge yet; the caller's saveResource or saveDefaultConfig creates the file.
        if (!diskFile.exists()) return;

        YamlConfiguration disk = YamlConfiguration.loadConfiguration(diskFile);

        InputStream defStream = plugin.getResource(fileName);
        if (defStream == null) return;

        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defStream));

        Set<String> missing = new LinkedHashSet<>();
        // With deep key listing, both section paths such as "a" and leaf paths such as "a.b" are
        // checked. The file is rewritten only if at least one of them is absent on disk.
        for (String key : defaults.getKeys(true)) {
            if (!disk.contains(key)) missing.add(key);
        }
        if (missing.isEmpty()) return;

        // A second stream is opened because the first one was consumed by the YAML load above.
        InputStream orderStream = plugin.getResource(fileName);
        if (orderStream == null) return;

        List<String> defLines = readLines(orderStream);
        List<String> diskLines;
        try {
            diskLines = new ArrayList<>(Files.readAllLines(diskFile.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read " + fileName + ": " + e.getMessage());
            return;
        }

        // Keys are matched by dotted path rather than by line number, because the disk file's
        // lines may be shifted or reordered relative to the template.
        Map<Integer, String> defLineToKey = mapLinesToKeys(defLines);
        Map<Integer, String> diskLineToKey = mapLinesToKeys(diskLines);

        List<String> result = new ArrayList<>();
        int i = 0;
        while (i < defLines.size()) {
            String key = defLineToKey.get(i);
            // Blank lines, comments and list items with no owning key are copied from the
            // template. When a list key is missing on disk, this is how the template's items are
            // written out.
            if (key == null) {
                result.add(defLines.get(i)); i++; continue;
            }

            int indent = getIndent(defLines.get(i));
            boolean isSection = defaults.isConfigurationSection(key);
            boolean isListInDefault = !isSection && defaults.isList(key);
            boolean isListOnDisk = !isSection && disk.isList(key);
            boolean isList = isListInDefault || isListOnDisk;

            // Section headers carry no value, so the template line is used and the children are
            // handled one by one on later iterations.
            if (isSection) {
                result.add(defLines.get(i)); i++; continue;
            }

            if (disk.contains(key)) {
                int diskLine = findKeyLine(diskLineToKey, key);
                if (isList) {
                    if (diskLine >= 0) {
                        result.add(diskLines.get(diskLine));
                        // Copies the user's list items: consecutive "-" lines indented at least as
                        // deep as the key, as YAML allows. The first shallower or non-item line ends
                        // the list.
                        for (int ld = diskLine + 1; ld < diskLines.size(); ld++) {
                            String dl = diskLines.get(ld);
                            if (dl.trim().startsWith("-") && getIndent(dl) >= indent) result.add(dl);
                            else break;
                        }
                    } else {
                        result.add(defLines.get(i));
                    }
                    i++;
                    // Skip the template's own list items
                    for (; i < defLines.size(); i++) {
                        String dl = defLines.get(i);
                        if (dl.trim().startsWith("-") && getIndent(dl) >= indent) continue;
                        break;
                    }
                } else if (diskLine >= 0) {
                    // Keeps the user's whole "key: value" line, including its original spacing and
                    // any inline comment.
                    result.add(diskLines.get(diskLine)); i++;
                } else {
                    result.add(defLines.get(i)); i++;
                }
            } else {
                result.add(defLines.get(i)); i++;
            }
        }

        try {
            // The output is built only from template positions, so a key that exists on disk but
            // not in the template is not written back.
            Files.write(diskFile.toPath(), result, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update " + fileName + ": " + e.getMessage());
            return;
        }

        for (String key : missing) {
            // Section paths are left out of the log so that each added leaf key is reported once.
            if (!defaults.isConfigurationSection(key)) {
                plugin.getLogger().info("[" + fileName + "] Added missing key: " + key);
            }
        }

        // plugin.getConfig() keeps its own cached copy, which would otherwise still lack the
        // merged keys.
        if (fileName.equals("config.yml")) plugin.reloadConfig();
    }

    private List<String> readLines(InputStream stream) {
        List<String> lines = new ArrayList<>();
        // The reader closes the stream. A read error yields whatever lines were collected before
        // it.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) lines.add(line);
        } catch (IOException ignored) {}
        return lines;
    }

    /**
     * Builds a map of line index -> full dotted key path for a YAML file.
     * Comment lines and list item lines are skipped; only structural keys are mapped.
     */
    private Map<Integer, String> mapLinesToKeys(List<String> lines) {
        // Ordered by insertion, which follows the ascending line index. findKeyLine depends on
        // this ordering.
        Map<Integer, String> map = new LinkedHashMap<>();
        List<int[]> indentStack = new ArrayList<>();
        List<String> keyStack = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) continue;

            int colon = trimmed.indexOf(':');
            // A colon at index 0 or no colon at all means the line has no usable key.
            if (colon <= 0) continue;

            String rawKey = trimmed.substring(0, colon).trim();
            // Quoted keys and keys containing spaces are never mapped, so under merging they
            // behave like keyless lines.
            if (rawKey.contains(" ") || rawKey.contains("\"") || rawKey.contains("'")) continue;

            int indent = getIndent(line);
            // Pops every parent whose indent is at least this line's indent. For example, with
            // "a:" at 0 and "  b: 1" at 2, b maps to "a.b". A following "c:" at indent 0 pops both
            // entries and maps to "c".
            while (!indentStack.isEmpty() && indentStack.get(indentStack.size() - 1)[0] >= indent) {
                indentStack.remove(indentStack.size() - 1);
                keyStack.remove(keyStack.size() - 1);
            }

            StringBuilder fullKey = new StringBuilder();
            for (String k : keyStack) fullKey.append(k).append(".");
            fullKey.append(rawKey);

            map.put(i, fullKey.toString());
            indentStack.add(new int[]{indent});
            keyStack.add(rawKey);
        }
        return map;
    }

    /**
     * Counts leading spaces only. A tab ends the count, so tab-indented lines are read as indent
     * 0.
     */
    private int getIndent(String line) {
        int n = 0;
        for (char c : line.toCharArray()) {
            if (c == ' ') n++; else break;
        }
        return n;
    }

    /**
     * A linear scan that returns the earliest line when a path appears twice, or -1 when the path
     * is absent.
     */
    private int findKeyLine(Map<Integer, String> lineToKey, String target) {
        for (Map.Entry<Integer, String> e : lineToKey.entrySet()) {
            if (e.getValue().equals(target)) return e.getKey();
        }
        return -1;
    }

    public void reload() {
        // mergeDefaults reloads again only when it rewrites config.yml; this first call picks up
        // manual edits.
        plugin.reloadConfig();
        mergeDefaults("config.yml");

        mergeDefaults("messages.yml");
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        mergeDefaults("punishments.yml");
        punishmentsConfig = YamlConfiguration.loadConfiguration(punishmentsFile);

        mergeDefaults("protection.yml");
        protectionConfig = YamlConfiguration.loadConfiguration(protectionFile);
    }

    public FileConfiguration getMessages()    { return messagesConfig; }
    public FileConfiguration getSettings()    { return plugin.getConfig(); }
    public FileConfiguration getPunishments() { return punishmentsConfig; }
    public FileConfiguration getProtection()  { return protectionConfig; }
}
