/*
 * Lets staff browse a player's saved inventory snapshots. Without a snapshot id, it resolves the
 * target's UUID and loads up to 100 snapshots off the main thread. It then shows them in
 * RestoreInvGUI for players, or as a chat list for the console. With "snapshot <id>", it fetches
 * that one snapshot and opens a preview, or prints its details through sendSnapshotInfo.
 */
package mc.ollie.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mc.ollie.App;
import mc.ollie.DatabaseManager;
import mc.ollie.gui.RestoreInvGUI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RestoreInvCommand implements CommandExecutor, TabCompleter {
    private final App plugin;

    public RestoreInvCommand(App plugin) {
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
        // The first argument suggests every online player name without filtering, and the second
        // suggests only the literal "snapshot".
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                completions.add(player.getName());
            }
        } else if (args.length == 2) {
            completions.add("snapshot");
        }

        return completions;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.restoreinv")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(getMessage("restoreinv-usage"));
            return true;
        }

        String targetName = args[0];

        // The snapshot branch needs all three arguments. "/restoreinv Steve snapshot" with no id
        // falls through to the full listing below.
        if (args.length >= 3 && args[1].equalsIgnoreCase("snapshot")) {
            try {
                int snapshotId = Integer.parseInt(args[2]);

                // The snapshot is fetched by id alone on the calling thread; the typed name is
                // only handed to the GUI.
                DatabaseManager.SnapshotInfo snapshot = plugin.getDatabaseManager().getSnapshot(snapshotId);
                if (snapshot == null) {
                    sender.sendMessage(getMessage("restoreinv-not-found"));
                    return true;
                }

                if (sender instanceof Player) {
                    RestoreInvGUI gui = new RestoreInvGUI(plugin, targetName);
                    gui.openPreview((Player) sender, snapshot);
                } else {
                    sendSnapshotInfo(sender, snapshot);
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(getMessage("restoreinv-invalid-id"));
            }
            return true;
        }

        // Checks the online player, then the stored name lookup, then the offline-player record,
        // so a UUID is always found. An online match also replaces the typed name with the
        // player's correctly cased name.
        String targetUuid = null;
        Player target = Bukkit.getPlayerExact(targetName);
        if (target != null) {
            targetUuid = target.getUniqueId().toString();
            targetName = target.getName();
        } else {
            targetUuid = plugin.getDatabaseManager().getUuidByName(targetName);
            if (targetUuid == null) {
                targetUuid = Bukkit.getOfflinePlayer(targetName).getUniqueId().toString();
            }
        }

        final String finalUuid = targetUuid;
        final String finalName = targetName;
        
        // Loads at most 100 snapshots async, then sends messages and opens the GUI back on the
        // main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<DatabaseManager.SnapshotInfo> snapshots = plugin.getDatabaseManager().getSnapshots(finalUuid, 100);
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (snapshots.isEmpty()) {
                    sender.sendMessage(getMessage("restoreinv-empty").replace("%player%", finalName));
                    return;
                }

                if (sender instanceof Player) {
                    RestoreInvGUI gui = new RestoreInvGUI(plugin, finalName);
                    // The GUI opens on page 0 with the whole loaded list.
                    gui.open((Player) sender, snapshots, 0);
                } else {
                    sender.sendMessage(ChatColor.AQUA + "Snapshots for " + finalName + ":");
                    for (DatabaseManager.SnapshotInfo snap : snapshots) {
                        // The console gets one line per snapshot, showing its id, reason and time.
                        sender.sendMessage(ChatColor.GRAY + " #" + snap.id + " " + snap.reason + " - " + formatTime(snap.time));
                    }
                }
            });
        });
        return true;
    }

    private void sendSnapshotInfo(CommandSender sender, DatabaseManager.SnapshotInfo snap) {
        sender.sendMessage(ChatColor.AQUA + "Snapshot #" + snap.id);
        sender.sendMessage(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + snap.reason);
        sender.sendMessage(ChatColor.GRAY + "Time: " + ChatColor.WHITE + formatTime(snap.time));
        sender.sendMessage(ChatColor.GRAY + "World: " + ChatColor.WHITE + snap.world);
        sender.sendMessage(ChatColor.GRAY + "XP Level: " + ChatColor.WHITE + snap.xpLevel);
        // The death cause line is only sent when the snapshot has one.
        if (snap.deathCause != null) {
            sender.sendMessage(ChatColor.GRAY + "Death Cause: " + ChatColor.WHITE + snap.deathCause);
        }
    }

    /**
     * Shows epoch milliseconds to the minute in the server's default time zone. A fresh
     * SimpleDateFormat is built on every call, since that class is not thread-safe.
     */
    private String formatTime(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new Date(millis));
    }
}
