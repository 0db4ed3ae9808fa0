/*
 * Builds a merged history of one player for staff, covering sessions, cases, deaths, name, IP and
 * trust changes, notes and freeze actions. onCommand resolves the target and runs buildTimeline
 * off the main thread with an optional type filter. It then shows the entries in TimelineGUI for
 * players, or as chat lines for the console. buildTimeline collects each source only when the
 * filter is null or names it, turns every row into a coloured TimelineEntry, and sorts everything
 * newest first.
 */
package mc.ollie.command;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import mc.ollie.App;
import mc.ollie.DatabaseManager;
import mc.ollie.gui.TimelineGUI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TimelineCommand implements CommandExecutor, TabCompleter {
    private final App plugin;

    public TimelineCommand(App plugin) {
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
            // The first argument completes online player names by case-insensitive prefix, and the
            // second completes the filter types the same way.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        } else if (args.length == 2) {
            return Arrays.asList("JOIN", "QUIT", "CASE", "DEATH", "NAME_CHANGE", "TRUST_CHANGE", "FREEZE", "NOTE", "REPORT").stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.timeline")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(getMessage("timeline-usage"));
            return true;
        }

        String targetName = args[0];
        // The filter is uppercased, so "death" selects the DEATH section. A word that matches no
        // section gives an empty timeline.
        String filter = args.length > 1 ? args[1].toUpperCase() : null;

        String targetUuid = resolveUuid(targetName);
        if (targetUuid == null) {
            sender.sendMessage(getMessage("player-not-found").replace("%player%", targetName));
            return true;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The IP permission is read here and passed in, so IP entries appear only for senders
            // who hold it.
            List<TimelineGUI.TimelineEntry> entries = buildTimeline(targetUuid, targetName, filter, sender.hasPermission("Axentra.alts.ip"));
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (entries.isEmpty()) {
                    sender.sendMessage(getMessage("timeline-empty").replace("%player%", targetName));
                    return;
                }

                if (sender instanceof Player) {
                    TimelineGUI gui = new TimelineGUI(plugin, targetName);
                    gui.open((Player) sender, entries, 0);
                } else {
                    // The console gets one line per entry, newest first, with the time shown to
                    // the minute.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    sender.sendMessage(ChatColor.AQUA + "Timeline for " + targetName + ":");
                    for (TimelineGUI.TimelineEntry e : entries) {
                        sender.sendMessage(ChatColor.GRAY + " [" + sdf.format(new Date(e.time)) + "] " + e.color + e.type + ChatColor.GRAY + " - " + e.description);
                    }
                }
            });
        });
        return true;
    }

    public List<TimelineGUI.TimelineEntry> buildTimeline(String playerUuid, String playerName, String filter, boolean showIp) {
        List<TimelineGUI.TimelineEntry> entries = new ArrayList<>();

        // JOIN and QUIT share one section, so filtering on either one returns both kinds of entry.
        if (filter == null || filter.equals("JOIN") || filter.equals("QUIT")) {
            List<DatabaseManager.SessionInfo> sessions = plugin.getDatabaseManager().getPlayerSessions(playerUuid, 200);
            for (DatabaseManager.SessionInfo session : sessions) {
                // An open session, with quitTime at 0 or below, is measured up to now and gets no
                // QUIT entry. For example, joining at 1,000 ms and quitting at 3,601,000 ms gives
                // 3,600,000 ms, shown as "1h".
                long duration = (session.quitTime > 0 ? session.quitTime : System.currentTimeMillis()) - session.joinTime;
                String durStr = formatDuration(duration);
                entries.add(new TimelineGUI.TimelineEntry("JOIN", session.joinTime, "Session started" + (durStr.isEmpty() ? "" : " (duration: " + durStr + ")"), ChatColor.GREEN));
                if (session.quitTime > 0) {
                    entries.add(new TimelineGUI.TimelineEntry("QUIT", session.quitTime, "Session ended (" + durStr + ")", ChatColor.YELLOW));
                }
            }
        }

        if (filter == null || filter.equals("CASE")) {
            List<DatabaseManager.CaseInfo> cases = plugin.getDatabaseManager().getCasesByPlayerUuid(playerUuid);
            for (DatabaseManager.CaseInfo c : cases) {
                long time;
                // issuedAt is stored as text. A value that does not parse as epoch milliseconds
                // takes the current time, so it sorts to the top.
                try { time = Long.parseLong(c.issuedAt); } catch (Exception e) { time = System.currentTimeMillis(); }
                entries.add(new TimelineGUI.TimelineEntry("CASE", time, c.type + " #" + c.id + ": " + (c.reason != null ? c.reason : "No reason"), ChatColor.RED, c.id));
            }
        }

        if (filter == null || filter.equals("DEATH")) {
            List<DatabaseManager.DeathInfo> deaths = plugin.getDatabaseManager().getDeaths(playerUuid, 200);
            for (DatabaseManager.DeathInfo death : deaths) {
                // Death entries, like case entries, pass an extra id to the five-argument
                // constructor: the snapshot id here and the case id above.
                entries.add(new TimelineGUI.TimelineEntry("DEATH", death.time, death.cause != null ? death.cause : "Unknown cause", ChatColor.DARK_RED, death.snapshotId));
            }
        }

        if (filter == null || filter.equals("NAME_CHANGE")) {
            List<DatabaseManager.NameHistoryEntry> names = plugin.getDatabaseManager().getNameHistory(playerUuid);
            for (int i = 0; i < names.size(); i++) {
                DatabaseManager.NameHistoryEntry name = names.get(i);
                // Entry i+1 is treated as the name held before entry i. The last entry has no
                // predecessor, so it produces no change, and a history with a single name produces
                // no entries at all.
                String prev = i + 1 < names.size() ? names.get(i + 1).name : "?";
                if (i < names.size() - 1) {
                    entries.add(new TimelineGUI.TimelineEntry("NAME_CHANGE", name.changedAt, prev + " → " + name.name, ChatColor.LIGHT_PURPLE));
                }
            }
        }

        // IP entries need both the permission and either no filter or the filter IP_CHANGE.
        if (showIp && (filter == null || filter.equals("IP_CHANGE"))) {
            List<DatabaseManager.IpHistoryEntry> ips = plugin.getDatabaseManager().getIpHistory(playerUuid);
            for (DatabaseManager.IpHistoryEntry ip : ips) {
                entries.add(new TimelineGUI.TimelineEntry("IP_CHANGE", ip.firstSeen, "IP: " + ip.ip, ChatColor.DARK_GRAY));
            }
        }

        if (filter == null || filter.equals("TRUST_CHANGE")) {
            List<DatabaseManager.TrustHistoryEntry> trusts = plugin.getDatabaseManager().getTrustHistory(playerUuid, 200);
            for (DatabaseManager.TrustHistoryEntry th : trusts) {
                // A missing old level is shown as NONE, and a missing reason leaves empty
                // brackets.
                entries.add(new TimelineGUI.TimelineEntry("TRUST_CHANGE", th.time, (th.oldLevel != null ? th.oldLevel : "NONE") + " → " + th.newLevel + " (" + (th.reason != null ? th.reason : "") + ")", ChatColor.AQUA));
            }
        }

        if (filter == null || filter.equals("NOTE")) {
            List<DatabaseManager.NoteInfo> notes = plugin.getDatabaseManager().getNotesByUuid(playerUuid);
            for (DatabaseManager.NoteInfo note : notes) {
                long time;
                try { time = Long.parseLong(note.addedAt); } catch (Exception e) { time = System.currentTimeMillis(); }
                entries.add(new TimelineGUI.TimelineEntry("NOTE", time, "By " + note.addedBy + ": " + note.note, ChatColor.BLUE));
            }
        }

        if (filter == null || filter.equals("FREEZE")) {
            // Freeze history is read directly from audit_log, matching rows whose target equals
            // the player name and keeping the newest 100 FREEZE or UNFREEZE rows.
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(
                    "SELECT action, target, details, timestamp FROM audit_log " +
                    "WHERE target = ? AND (action = 'FREEZE' OR action = 'UNFREEZE') " +
                    "ORDER BY timestamp DESC LIMIT 100")) {
                ps.setString(1, playerName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String action = rs.getString("action");
                        String timestamp = rs.getString("timestamp");
                        long time;
                        try { time = Long.parseLong(timestamp); } catch (Exception e) { time = System.currentTimeMillis(); }
                        // The row's action becomes the entry type, so a FREEZE filter also
                        // produces UNFREEZE entries.
                        entries.add(new TimelineGUI.TimelineEntry(action, time, action.equals("FREEZE") ? "Player was frozen" : "Player was unfrozen", action.equals("FREEZE") ? ChatColor.DARK_AQUA : ChatColor.GREEN));
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not read the freeze history: " + e.getMessage());
            }
        }

        // Sorts newest first across all sources. List.sort is stable, so entries with the same
        // time keep their collection order.
        entries.sort((a, b) -> Long.compare(b.time, a.time));
        return entries;
    }

    /**
     * Hours and minutes are shown when non-zero, and seconds only when the duration is under an
     * hour. For example, 3,725,000 ms is 3725 s, giving h=1, m=2, s=5 and the text "1h 2m". 45,000
     * ms gives "45s".
     */
    private String formatDuration(long millis) {
        long seconds = millis / 1000;
        long h = seconds / 3600;
        seconds %= 3600;
        long m = seconds / 60;
        seconds %= 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        if (h == 0) sb.append(seconds).append("s");
        return sb.toString().trim();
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
