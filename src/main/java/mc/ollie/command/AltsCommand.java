/*
 * Handles the alts command, which lists the accounts the database links to a target player and
 * scores how risky that target is. onCommand checks the permission and resolves the typed name to
 * a UUID. It then fetches the alt list and the risk score on an async task and hops back to the
 * main thread to print one line per alt. Senders holding the IP permission also get the target's
 * IP history. calculateRiskScore adds up configurable weights from the protection config and is
 * public, so it can be called outside this command.
 */
package mc.ollie.command;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class AltsCommand implements CommandExecutor, TabCompleter {
    private final App plugin;

    public AltsCommand(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Looks up a message by path and replaces %prefix% with the configured prefix, which is empty
     * if unset. A missing path falls back to a "Message not found" text naming the path. Either
     * way the result goes through & color-code translation.
     */
    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix", "");
        String message = plugin.getFileManager().getMessages().getString(path, "Message not found: " + path);
        message = message.replace("%prefix%", prefix);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed, with the names of online players whose lowercase
        // form starts with the typed text, so "al" matches "Alex". Offline players are not
        // suggested, even though the command accepts their names.
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.alts")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(getMessage("alts-usage"));
            return true;
        }

        String targetName = args[0];
        String targetUuid = resolveUuid(targetName);

        if (targetUuid == null) {
            sender.sendMessage(getMessage("player-not-found").replace("%player%", targetName));
            return true;
        }

        // The alt lookup and risk scoring query the database, so they run off the main thread.
        // Their results are captured as effectively final locals for the inner task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<String> altUuids = plugin.getDatabaseManager().getAltUuids(targetUuid);
            int riskScore = calculateRiskScore(targetUuid);

            // Output is sent from a task scheduled back on the main thread. The per-alt lookups
            // below (name, ban, mute, cases and last session) and the IP history query also run
            // inside this block, on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "                                                ");
                sender.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "  Alts: " + ChatColor.WHITE + targetName +
                        ChatColor.GRAY + " | Risk: " + getRiskColor(riskScore) + riskScore);
                sender.sendMessage("");

                if (altUuids.isEmpty()) {
                    sender.sendMessage(ChatColor.GRAY + "  No known alt accounts.");
                } else {
                    for (String altUuid : altUuids) {
                        String altName = plugin.getDatabaseManager().getLastKnownName(altUuid);
                        // An alt with no recorded name is shown by the first eight characters of
                        // its UUID string.
                        if (altName == null) altName = altUuid.substring(0, 8);

                        // Online status is checked live by UUID. UUID.fromString throws on a
                        // malformed string, so each stored alt id must be a well-formed UUID.
                        boolean online = Bukkit.getPlayer(UUID.fromString(altUuid)) != null;
                        boolean banned = plugin.getDatabaseManager().isBanned(altUuid);
                        boolean muted = plugin.getDatabaseManager().isMuted(altUuid);
                        int cases = plugin.getDatabaseManager().getCaseCountByPlayer(altName);
                        long lastSeen = plugin.getDatabaseManager().getLastSessionTime(altUuid);

                        // A ban outranks a mute for the name color, so a banned and muted alt is
                        // red but still gets both tags below.
                        ChatColor nameColor = banned ? ChatColor.RED : muted ? ChatColor.GOLD : ChatColor.WHITE;
                        String status = online ? ChatColor.GREEN + "Online" : ChatColor.GRAY + "Offline";
                        // A last-session time of zero or less is treated as no session and shown
                        // as Never.
                        String lastSeenStr = lastSeen > 0 ?
                                new SimpleDateFormat("yyyy-MM-dd").format(new Date(lastSeen)) : "Never";

                        String line = "  " + nameColor + altName + " " + status + ChatColor.GRAY +
                                " | Last: " + lastSeenStr + " | Cases: " + cases;
                        if (banned) line += ChatColor.RED + " [BANNED]";
                        if (muted) line += ChatColor.GOLD + " [MUTED]";

                        // Players get a clickable line that runs /history for the alt's displayed
                        // name. Console and other senders get the same text without click or
                        // hover.
                        if (sender instanceof Player) {
                            TextComponent tc = new TextComponent(line);
                            tc.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/history " + altName));
                            tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    new Text(ChatColor.YELLOW + "Click to view history")));
                            ((Player) sender).spigot().sendMessage(tc);
                        } else {
                            sender.sendMessage(line);
                        }
                    }
                }

                // IP history needs a permission beyond Axentra.alts, and the section is printed
                // only when the list is non-empty.
                if (sender.hasPermission("Axentra.alts.ip")) {
                    List<DatabaseManager.IpHistoryEntry> ips = plugin.getDatabaseManager().getIpHistory(targetUuid);
                    if (!ips.isEmpty()) {
                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.GRAY + "  IPs:");
                        for (DatabaseManager.IpHistoryEntry ip : ips) {
                            sender.sendMessage(ChatColor.DARK_GRAY + "    " + ip.ip +
                                    ChatColor.GRAY + " (last: " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(ip.lastSeen)) + ")");
                        }
                    }
                }

                sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "                                                ");
            });
        });

        return true;
    }

    /**
     * The score is a sum of weighted signals, each weight read from the protection config with a
     * default. Each banned alt adds 30, a VPN hit on any known IP adds 20 once, trust level NEW
     * adds 15, and each case adds 5. With the defaults, 2 banned alts (60) plus a VPN (20) plus
     * NEW (15) plus 3 cases (15) makes 110, which is clamped to 100.
     */
    public int calculateRiskScore(String playerUuid) {
        FileConfiguration config = plugin.getFileManager().getProtection();
        int score = 0;

        List<String> altUuids = plugin.getDatabaseManager().getAltUuids(playerUuid);
        int bannedAlts = 0;
        for (String altUuid : altUuids) {
            if (plugin.getDatabaseManager().isBanned(altUuid)) {
                bannedAlts++;
            }
        }
        score += bannedAlts * config.getInt("alts.risk-weights.banned-alt", 30);

        DatabaseManager.VpnCacheEntry vpn = null;
        List<DatabaseManager.IpHistoryEntry> ips = plugin.getDatabaseManager().getIpHistory(playerUuid);
        // The loop stops at the first IP whose cached VPN entry is flagged, so several VPN IPs
        // still add the weight only once. An IP with no cache entry counts as not VPN.
        for (DatabaseManager.IpHistoryEntry ip : ips) {
            DatabaseManager.VpnCacheEntry entry = plugin.getDatabaseManager().getVpnCache(ip.ip);
            if (entry != null && entry.isVpn) {
                vpn = entry;
                break;
            }
        }
        if (vpn != null) {
            score += config.getInt("alts.risk-weights.vpn-detected", 20);
        }

        // Only the exact, case-sensitive string NEW adds weight; any other trust level adds
        // nothing.
        String trust = plugin.getTrustManager().getTrustLevel(playerUuid);
        if (trust.equals("NEW")) {
            score += config.getInt("alts.risk-weights.trust-new", 15);
        }

        // Cases are counted by last known name, so a player with no recorded name gets nothing
        // from this signal.
        String name = plugin.getDatabaseManager().getLastKnownName(playerUuid);
        if (name != null) {
            int cases = plugin.getDatabaseManager().getCaseCountByPlayer(name);
            score += cases * config.getInt("alts.risk-weights.case-count", 5);
        }

        return Math.min(100, score);
    }

    /**
     * Thresholds apply to the clamped score: 60 and above is red, 30 to 59 is gold, and below 30
     * is green. For example, 45 prints gold.
     */
    private ChatColor getRiskColor(int score) {
        if (score >= 60) return ChatColor.RED;
        if (score >= 30) return ChatColor.GOLD;
        return ChatColor.GREEN;
    }

    /**
     * Prefers an exact online match, then the UUID stored for the name, and finally Bukkit's
     * offline-player UUID for the name.
     */
    private String resolveUuid(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player != null) return player.getUniqueId().toString();
        String uuid = plugin.getDatabaseManager().getUuidByName(name);
        if (uuid != null) return uuid;
        return Bukkit.getOfflinePlayer(name).getUniqueId().toString();
    }
}
