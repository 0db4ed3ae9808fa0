/*
 * Teleports a player to a saved home, or to another player's home, and tab-completes the player's
 * own home names. onCommand works out whose home and which name to use, then reads the home off
 * the main thread. It hops back to the main thread to check the world and either teleports at once
 * or hands off to startCountdown. Pending countdowns are kept per player in the countdowns map, so
 * cancelCountdown can stop one from outside and a new countdown replaces any old one.
 */
package mc.ollie.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class HomeCommand implements CommandExecutor, TabCompleter {
    private final App plugin;
    /**
     * Holds at most one pending teleport task per player UUID, because startCountdown cancels the
     * previous one before adding a new one.
     */
    private final Map<UUID, BukkitTask> countdowns = new HashMap<>();

    public HomeCommand(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetches a message by its config path, puts the configured prefix in place of %prefix% and
     * turns & codes into chat colours. A missing path gives a visible "Message not found" text
     * rather than null.
     */
    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix", "");
        String message = plugin.getFileManager().getMessages().getString(path, "Message not found: " + path);
        message = message.replace("%prefix%", prefix);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Calling this for a player with no countdown does nothing.
     */
    public void cancelCountdown(UUID uuid) {
        BukkitTask task = countdowns.remove(uuid);
        if (task != null) task.cancel();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) return Collections.emptyList();
        if (args.length == 1) {
            String uuid = ((Player) sender).getUniqueId().toString();
            String input = args[0].toLowerCase();
            // With the others permission, a colon means player:home syntax, which this completer
            // does not suggest, so it offers nothing.
            if (input.contains(":") && sender.hasPermission("Axentra.home.others")) {
                return Collections.emptyList();
            }
            // Offers the sender's own home names whose lowercase form starts with the typed text,
            // so "ba" matches both "base" and "Barn".
            List<String> names = plugin.getDatabaseManager().getHomeNames(uuid);
            List<String> result = new ArrayList<>();
            for (String name : names) {
                if (name.toLowerCase().startsWith(input)) result.add(name);
            }
            return result;
        }
        return Collections.emptyList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(getMessage("no-player"));
            return true;
        }

        if (!player.hasPermission("Axentra.home")) {
            player.sendMessage(getMessage("no-permission"));
            return true;
        }

        // With no argument the home named "home" is used, which is the same default name
        // SetHomeCommand stores.
        String input = args.length > 0 ? args[0] : "home";

        String targetUuid;
        String homeName;
        // Only the others permission enables player:home; for anyone else a colon stays part of
        // their own home name. Split limit 2 keeps everything after the first colon, so
        // "Steve:base" targets Steve's home "base".
        if (input.contains(":") && player.hasPermission("Axentra.home.others")) {
            String[] parts = input.split(":", 2);
            String targetName = parts[0];
            homeName = parts.length > 1 ? parts[1].toLowerCase() : "home";
            // Checks the online player first, then the stored name lookup, then the server's
            // offline-player record, so a UUID string is always produced.
            Player target = Bukkit.getPlayerExact(targetName);
            if (target != null) {
                targetUuid = target.getUniqueId().toString();
            } else {
                targetUuid = plugin.getDatabaseManager().getUuidByName(targetName);
                if (targetUuid == null) {
                    targetUuid = Bukkit.getOfflinePlayer(targetName).getUniqueId().toString();
                }
            }
        } else {
            targetUuid = player.getUniqueId().toString();
            homeName = input.toLowerCase();
        }

        final String finalUuid = targetUuid;
        
        // The database read runs async, and everything that touches the player, worlds or
        // teleporting is scheduled back onto the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            DatabaseManager.HomeInfo home = plugin.getDatabaseManager().getHome(finalUuid, homeName);
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (home == null) {
                    player.sendMessage(getMessage("home-not-found").replace("%home%", homeName));
                    return;
                }

                World world = Bukkit.getWorld(home.world);
                if (world == null) {
                    player.sendMessage(getMessage("home-world-not-found").replace("%home%", homeName));
                    return;
                }

                Location loc = new Location(world, home.x, home.y, home.z, home.yaw, home.pitch);
                // The delay is in seconds and is 3 if unset. A delay of zero or less, or the
                // bypass permission, teleports at once.
                int delay = plugin.getFileManager().getSettings().getInt("homes.teleport-delay", 3);

                if (delay > 0 && !player.hasPermission("Axentra.home.bypass")) {
                    startCountdown(player, loc, homeName, delay);
                } else {
                    player.teleport(loc);
                    player.sendMessage(getMessage("home-teleported").replace("%home%", homeName));
                }
            });
        });
        return true;
    }

    private void startCountdown(Player player, Location destination, String homeName, int seconds) {
        // Cancelling first means repeated commands restart the timer instead of stacking several
        // teleports.
        cancelCountdown(player.getUniqueId());
        Location startLocation = player.getLocation().clone();

        BukkitTask task = new BukkitRunnable() {
            int remaining = seconds;

            @Override
            public void run() {
                // Runs every 20 ticks, starting immediately. With seconds = 3 it shows 3, 2 and 1
                // on the first three runs and teleports on the fourth, three seconds later.
                if (!player.isOnline()) {
                    cancel();
                    countdowns.remove(player.getUniqueId());
                    return;
                }

                Location current = player.getLocation();
                // Only a change of block cancels the teleport, so turning the head or moving
                // within one block keeps the countdown going.
                if (current.getBlockX() != startLocation.getBlockX()
                        || current.getBlockY() != startLocation.getBlockY()
                        || current.getBlockZ() != startLocation.getBlockZ()) {
                    cancel();
                    countdowns.remove(player.getUniqueId());
                    player.sendMessage(getMessage("home-cancelled"));
                    return;
                }

                if (remaining == 0) {
                    cancel();
                    countdowns.remove(player.getUniqueId());
                    player.teleport(destination);
                    player.sendMessage(getMessage("home-teleported").replace("%home%", homeName));
                    return;
                }

                // The title stays 25 ticks with no fades, which is longer than the 20-tick period,
                // so each title is still showing when the next one replaces it.
                player.sendTitle(ChatColor.LIGHT_PURPLE.toString() + ChatColor.BOLD + "Teleporting",
                        ChatColor.GRAY + "in " + remaining + "s...", 0, 25, 0);
                remaining--;
            }
        }.runTaskTimer(plugin, 0, 20);

        // Stored so that cancelCountdown and the task's own exit paths can find it and remove it.
        countdowns.put(player.getUniqueId(), task);
    }
}
