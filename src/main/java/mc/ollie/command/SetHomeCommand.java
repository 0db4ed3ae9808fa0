/*
 * Saves the player's current position as a named home after checking the world blacklist and the
 * home limit. The database write runs off the main thread, and the confirmation comes back on it.
 * getHomeLimit turns the player's permissions into that limit.
 */
package mc.ollie.command;

import java.util.Collections;
import java.util.List;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SetHomeCommand implements CommandExecutor, TabCompleter {
    private final App plugin;

    public SetHomeCommand(App plugin) {
        this.plugin = plugin;
    }

    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix", "");
        String message = plugin.getFileManager().getMessages().getString(path, "Message not found: " + path);
        message = message.replace("%prefix%", prefix);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return Collections.emptyList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(getMessage("no-player"));
            return true;
        }

        if (!player.hasPermission("Axentra.sethome")) {
            player.sendMessage(getMessage("no-permission"));
            return true;
        }

        // Names are lowercased, as in the home command, so "Base" and "base" refer to the same
        // home.
        String name = args.length > 0 ? args[0].toLowerCase() : "home";
        final String uuid = player.getUniqueId().toString();

        List<String> blacklist = plugin.getFileManager().getSettings().getStringList("homes.blacklisted-worlds");
        // The blacklist is matched against the exact world name from the settings list.
        if (blacklist.contains(player.getWorld().getName())) {
            player.sendMessage(getMessage("sethome-blacklisted"));
            return true;
        }

        int currentCount = plugin.getDatabaseManager().getHomeCount(uuid);
        // Overwriting an existing home is always allowed; only a new name counts against the
        // limit. For example, with a limit of 3 and 3 homes, the player can move "home" but cannot
        // add a fourth name.
        boolean isNewHome = plugin.getDatabaseManager().getHome(uuid, name) == null;

        if (isNewHome) {
            int limit = getHomeLimit(player);
            if (limit >= 0 && currentCount >= limit) {
                player.sendMessage(getMessage("sethome-limit").replace("%limit%", String.valueOf(limit)));
                return true;
            }
        }

        // The location is captured on the main thread, and the async task only reads the captured
        // values.
        Location loc = player.getLocation();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getDatabaseManager().setHome(uuid, name,
                    loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                    loc.getYaw(), loc.getPitch());

            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(getMessage("sethome-success").replace("%home%", name));
            });
        });
        return true;
    }

    private int getHomeLimit(Player player) {
        // Returns -1 for unlimited; the caller skips the check for any negative limit.
        if (player.hasPermission("Axentra.homes.unlimited")) {
            return -1;
        }

        int highest = plugin.getFileManager().getSettings().getInt("homes.default-limit", 3);

        // Scanning down from 100 stops at the highest numbered permission, so a player with both
        // homes.5 and homes.10 gets 10. With none of them, the configured default applies, or 3 if
        // unset. Numbers above 100 are never checked.
        for (int i = 100; i >= 1; i--) {
            if (player.hasPermission("Axentra.homes." + i)) {
                highest = i;
                break;
            }
        }

        return highest;
    }
}
