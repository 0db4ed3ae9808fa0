// Stand-in for the Minecraft server's console (stubs/): starts the plug-in, then plays players and
// the console, one line at a time, until "stop" or the end of input. The language:
//   join NAME [IP] | quit NAME | op NAME | perm NAME [-]NODE
//   NAME: /COMMAND ARGS ("console: /..." for the console) | tab NAME: /COMMAND ARGS
//   click NAME SLOT [shift] | close NAME | view NAME | inv NAME
//   give NAME MATERIAL [AMOUNT] [armor|offhand|enderchest] | clear NAME
//   move NAME X Y Z [WORLD] | die NAME [DEATH MESSAGE] | wait SECONDS | stop
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class Console {
    private static final Pattern COMMAND = Pattern.compile("(tab )?(\\S+): /(.*)");
    private final Server server;

    public Console(File directory, Consumer<String> output) throws Exception {
        server = new Server(directory, output);
        server.loadPlugin();
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("."), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.execute(line)) {
            System.out.flush();
        }
        console.stop();
    }

    /** Players leave first, as when a server shuts down, then the plug-in is disabled. */
    public void stop() {
        for (Player player : server.getOnlinePlayers()) execute("quit " + player.getName());
        server.disable();
    }

    /** Runs one line, then every task that it made due; false for "stop". */
    public boolean execute(String line) {
        try {
            if (!run(line)) return false;
        } catch (RuntimeException | java.io.IOException e) {
            server.print("server", "Bad line '" + line + "': " + e);
        }
        server.getScheduler().runDue();
        return true;
    }

    private boolean run(String line) throws java.io.IOException {
        Matcher command = COMMAND.matcher(line.stripLeading());
        if (command.matches()) {
            CommandSender sender = command.group(2).equals("console") ? server.getConsoleSender() : online(command.group(2));
            if (command.group(1) != null) {
                server.print(sender.getName(), "tab: " + String.join(", ", server.tabComplete(sender, command.group(3))));
            } else {
                server.dispatch(sender, command.group(3).strip());
            }
            return true;
        }
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) return true;
        if (words[0].equals("stop")) return false;
        if (words[0].equals("wait")) {
            server.getScheduler().advance(Math.round(Double.parseDouble(words[1]) * 20));
            return true;
        }
        Player player = words[0].equals("join") || words[0].equals("op") || words[0].equals("perm")
                ? server.player(words[1]) : online(words[1]);
        switch (words[0]) {
            case "join" -> {
                if (player.isOnline()) throw new IllegalArgumentException(player.getName() + " is online");
                String ip = words.length > 2 ? words[2] : "127.0.0.1";
                player.setAddress(new InetSocketAddress(InetAddress.getByName(ip), 25565));
                player.setOnline(true);
                // Every join puts the player at 0, 64, 0 in world, unlike a real server, which
                // puts a returning player back where they left.
                player.moveTo(new Location(server.getWorld("world"), 0, 64, 0));
                server.print("server", player.getName() + " joined from " + ip);
                server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                player.closeInventory();
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                server.print("server", player.getName() + " left");
            }
            case "op" -> player.setOp(true);
            case "perm" -> player.setPermission(words[2]);
            case "click" -> {
                if (player.getOpenView() == null) throw new IllegalArgumentException("no open view");
                server.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenView(),
                        Integer.parseInt(words[2]), words.length > 3 && words[3].equals("shift")));
            }
            case "close" -> player.closeInventory();
            case "view" -> {
                if (player.getOpenView() == null) throw new IllegalArgumentException("no open view");
                server.print("view", player.getOpenView().getTitle());
                printSlots("view", "", player.getOpenView().getTopInventory().getContents());
            }
            case "inv" -> {
                server.print("inv", player.getName());
                printSlots("inv", "", player.getInventory().getStorageContents());
                printSlots("inv", "armor ", player.getInventory().getArmorContents());
                printSlots("inv", "offhand ", new ItemStack[]{player.getInventory().getItemInOffHand()});
                printSlots("inv", "enderchest ", player.getEnderChest().getContents());
            }
            case "give" -> give(player, words);
            case "clear" -> {
                player.getInventory().clear();
                player.getEnderChest().clear();
            }
            case "move" -> {
                World world = words.length > 5 ? server.getWorld(words[5]) : player.getWorld();
                if (world == null) throw new IllegalArgumentException("no world " + words[5]);
                player.moveTo(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4])));
            }
            case "die" -> {
                // Without a message the text is NAME died.
                String message = words.length > 2 ? String.join(" ", Arrays.copyOfRange(words, 2, words.length))
                        : player.getName() + " died";
                server.print("server", message);
                // Only the event fires: items stay in both inventories, unlike a real server,
                // which drops them unless the keep-inventory rule is on.
                server.getPluginManager().callEvent(new PlayerDeathEvent(player, message));
            }
            default -> throw new IllegalArgumentException("unknown line");
        }
        return true;
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void give(Player player, String[] words) {
        ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase()),
                words.length > 3 ? Integer.parseInt(words[3]) : 1);
        String place = words.length > 4 ? words[4] : "";
        switch (place) {
            case "armor" -> {
                ItemStack[] armor = player.getInventory().getArmorContents();
                int free = Arrays.asList(armor).indexOf(null);
                if (free < 0) throw new IllegalArgumentException("armour is full");
                armor[free] = item;
                player.getInventory().setArmorContents(armor);
            }
            case "offhand" -> player.getInventory().setItemInOffHand(item);
            case "enderchest" -> player.getEnderChest().addItem(item);
            case "" -> player.getInventory().addItem(item);
            default -> throw new IllegalArgumentException("unknown place " + place);
        }
    }

    /** Prints each slot that holds an item. */
    private void printSlots(String who, String label, ItemStack[] items) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) server.print(who, label + slot + ": " + items[slot]);
        }
    }
}
