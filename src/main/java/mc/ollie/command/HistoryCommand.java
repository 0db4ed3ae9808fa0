/*
 * Lists all cases of one player for staff. onCommand resolves the target like TimelineCommand and
 * reads the cases off the main thread, newest first. It then shows them in HistoryGUI for players,
 * or as one chat line per case for the console, and says so when there are none.
 */
package mc.ollie.command;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import mc.ollie.App;
import mc.ollie.DatabaseManager;
import mc.ollie.gui.HistoryGUI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class HistoryCommand implements CommandExecutor, TabCompleter {
    private final App plugin;

    public HistoryCommand(App plugin) {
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
        if (args.length == 1) {
            // Online player names by case-insensitive prefix.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The same permission CaseCommand checks for viewing a case.
        if (!sender.hasPermission("Axentra.case")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(getMessage("history-usage"));
            return true;
        }

        final String targetName = args[0];
        final String targetUuid = resolveUuid(targetName);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<DatabaseManager.CaseInfo> cases = plugin.getDatabaseManager().getCasesByPlayerUuid(targetUuid);

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (cases.isEmpty()) {
                    sender.sendMessage(getMessage("history-empty").replace("%player%", targetName));
                    return;
                }

                if (sender instanceof Player) {
                    new HistoryGUI(plugin, targetName).open((Player) sender, cases, 0);
                } else {
                    // The console gets one line per case, newest first.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    sender.sendMessage(ChatColor.AQUA + "History for " + targetName + ":");
                    for (DatabaseManager.CaseInfo c : cases) {
                        String date;
                        // issuedAt is text epoch milliseconds; anything else is shown as stored.
                        try { date = sdf.format(new Date(Long.parseLong(c.issuedAt))); } catch (Exception e) { date = c.issuedAt; }
                        sender.sendMessage(ChatColor.GRAY + " #" + c.id + " " + ChatColor.RED + c.type + ChatColor.GRAY + " - "
                                + (c.reason != null ? c.reason : "No reason") + " (by " + c.issuedBy + ", " + date + ") "
                                + (c.active ? ChatColor.RED + "Active" : ChatColor.GREEN + "Resolved"));
                    }
                }
            });
        });
        return true;
    }

    /**
     * Tries the online player, then the stored name, then the server's offline-player record,
     * which always returns a UUID.
     */
    private String resolveUuid(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player != null) return player.getUniqueId().toString();
        String uuid = plugin.getDatabaseManager().getUuidByName(name);
        if (uuid != null) return uuid;
        return Bukkit.getOfflinePlayer(name).getUniqueId().toString();
    }
}
