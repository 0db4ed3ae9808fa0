// Stand-in for the Minecraft server (stubs/): holds the worlds, the players, the scheduler and the
// one plug-in, dispatches commands declared in plugin.yml and prints what players and the console
// receive as "[NAME] text", with section-sign colour codes shown as '&'.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File directory;
    private final Consumer<String> output;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Every player seen, by lower-case name, so inventories stay across quit and join. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final PluginManager pluginManager = new PluginManager(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private JavaPlugin plugin;

    public Server(File directory, Consumer<String> output) {
        this.directory = directory;
        this.output = output;
        for (String name : new String[]{"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new World(this, name));
        }
        Bukkit.setServer(this);
    }

    public void print(String who, String text) {
        output.accept("[" + who + "] " + text.replace(ChatColor.COLOR_CHAR, '&'));
    }

    /** Loads plugin.yml from the class path, creates the main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = String.valueOf(description.get("name"));
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Object command : map.keySet()) {
                commands.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
            }
        }
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(new File(directory, "plugins"), name));
        plugin.onEnable();
        scheduler.runDue();
        return plugin;
    }

    public void disable() {
        if (plugin != null) plugin.onDisable();
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a command line (without the slash) as the sender; false when it is unknown. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage("/" + command.getName());
            }
        } catch (RuntimeException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            print("log", "SEVERE " + e);
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The record of a player by name, made on first use with the offline-mode UUID. */
    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Player(this, name, offlineUuid(name)));
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).collect(Collectors.toList());
    }

    /** The online player with exactly this name, ignoring case. */
    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    /** As on the real server: the exact name, else the shortest online name that starts with it. */
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (found == null || player.getName().length() < found.getName().length())) found = player;
        }
        return found;
    }

    public Player getPlayer(UUID uuid) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(uuid)) return player;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = players.get(name.toLowerCase());
        if (known != null) return known;
        UUID uuid = offlineUuid(name);
        return () -> uuid;
    }

    public JavaPlugin getPlugin() { return plugin; }
    public World getWorld(String name) { return worlds.get(name); }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
}
