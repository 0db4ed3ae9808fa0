/*
 * Opens HomesGUI for a player's own homes or, with the others permission, for another player's
 * homes. onCommand works out whose homes to show, reads them off the main thread and opens the
 * menu back on the main thread. Only one's own homes can be deleted from the menu.
 */
package mc.ollie.command;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import mc.ollie.App;
import mc.ollie.DatabaseManager;
import mc.ollie.gui.HomesGUI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class HomesCommand implements CommandExecutor, TabCompleter {
    private final App plugin;

    public HomesCommand(App plugin) {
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
        // Only holders of the others permission can name a player, so only they get names.
        if (args.length == 1 && sender.hasPermission("Axentra.home.others")) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(getMessage("no-player"));
            return true;
        }

        String targetUuid;
        String targetName;
        boolean isOwn;
        if (args.length == 0) {
            if (!player.hasPermission("Axentra.home")) {
                player.sendMessage(getMessage("no-permission"));
                return true;
            }
            targetUuid = player.getUniqueId().toString();
            targetName = player.getName();
            isOwn = true;
        } else {
            // The same permission HomeCommand checks for player:home.
            if (!player.hasPermission("Axentra.home.others")) {
                player.sendMessage(getMessage("no-permission"));
                return true;
            }
            targetName = args[0];
            isOwn = false;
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
        }

        final String finalUuid = targetUuid;

        // The database read runs async, and the menu is opened back on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<DatabaseManager.HomeInfo> homes = plugin.getDatabaseManager().getHomes(finalUuid);

            Bukkit.getScheduler().runTask(plugin, () ->
                    new HomesGUI(plugin, targetName, isOwn).open(player, homes, 0));
        });
        return true;
    }
}
