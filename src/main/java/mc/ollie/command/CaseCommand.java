/*
 * Handles the case command. A numeric id prints one moderation case with its type, player, reason,
 * issuer, dates, status and chat log, while resolve or delete followed by an id changes the case.
 * Every path first requires Axentra.case, and deleting also needs Axentra.case.delete, checked
 * both when offering the delete button and when running the delete. The clickable buttons shown to
 * players just run further case and history commands, so viewing, resolving and deleting all enter
 * through onCommand. Both changes are written to the action log with the sender's name and UUID,
 * or CONSOLE for non-players.
 */
package mc.ollie.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CaseCommand implements CommandExecutor, TabCompleter {
    private final App plugin;

    public CaseCommand(App plugin) {
        this.plugin = plugin;
    }

    /**
     * A missing prefix becomes empty. A missing message returns the plain fallback text with no
     * prefix substitution or color translation.
     */
    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix");
        if (prefix == null) prefix = "";

        String message = plugin.getFileManager().getMessages().getString(path);
        if (message == null) return "Message not found: " + path;

        message = message.replace("%prefix%", prefix);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggests only the two subcommands for the first argument, matched by lowercase prefix.
        // An empty argument suggests both, and case ids are never suggested.
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            String input = args[0].toLowerCase();
            for (String sub : new String[]{"resolve", "delete"}) {
                if (sub.startsWith(input)) suggestions.add(sub);
            }
            return suggestions;
        }
        return Collections.emptyList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.case")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(getMessage("case-usage"));
            return true;
        }

        // A subcommand word needs an id after it. A bare "resolve" or "delete" falls through to
        // the numeric parse below and is reported as an invalid id.
        if (args[0].equalsIgnoreCase("resolve") && args.length >= 2) {
            return handleResolve(sender, args[1]);
        }

        if (args[0].equalsIgnoreCase("delete") && args.length >= 2) {
            return handleDelete(sender, args[1]);
        }

        // Any other first argument must parse as an int case id, and extra arguments are ignored.
        int caseId;
        try {
            caseId = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            sender.sendMessage(getMessage("case-invalid-id"));
            return true;
        }

        DatabaseManager.CaseInfo caseInfo = plugin.getDatabaseManager().getCase(caseId);
        if (caseInfo == null) {
            sender.sendMessage(getMessage("case-not-found").replace("%id%", String.valueOf(caseId)));
            return true;
        }

        // These values use & codes because the status line is translated as a whole further down,
        // unlike the other lines, which concatenate ChatColor values directly.
        String statusColor = caseInfo.active ? "&a" : "&c";
        String statusText = caseInfo.active ? "Active" : "Resolved";

        sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "                                                ");
        sender.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "  Case #" + caseInfo.id);
        sender.sendMessage("");
        sender.sendMessage(ChatColor.GRAY + "  Type: " + ChatColor.WHITE + getTypeDisplay(caseInfo.type));
        sender.sendMessage(ChatColor.GRAY + "  Player: " + ChatColor.WHITE + caseInfo.playerName);
        sender.sendMessage(ChatColor.GRAY + "  Reason: " + ChatColor.WHITE + (caseInfo.reason != null ? caseInfo.reason : "No reason"));
        sender.sendMessage(ChatColor.GRAY + "  Issued by: " + ChatColor.WHITE + caseInfo.issuedBy);
        sender.sendMessage(ChatColor.GRAY + "  Date: " + ChatColor.WHITE + formatDate(caseInfo.issuedAt));

        // Expiry is shown only when set, so cases without an expiry omit the line.
        if (caseInfo.expiresAt != null) {
            sender.sendMessage(ChatColor.GRAY + "  Expires: " + ChatColor.WHITE + formatDate(caseInfo.expiresAt));
        }

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7Status: " + statusColor + statusText));

        // The stored chat log is split on newlines and each line is indented and grayed. A null or
        // empty log skips the whole section.
        if (caseInfo.chatLog != null && !caseInfo.chatLog.isEmpty()) {
            sender.sendMessage("");
            sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + "  Chat Log:");
            String[] lines = caseInfo.chatLog.split("\n");
            for (String line : lines) {
                sender.sendMessage(ChatColor.GRAY + "    " + line);
            }
        }

        // The action row is built only for players, since the console cannot click. History is
        // always offered, Resolve only while the case is active, and Delete only for senders with
        // the delete permission. A space component goes before each optional button to keep the
        // buttons apart.
        if (sender instanceof Player) {
            sender.sendMessage("");
            TextComponent actions = new TextComponent("  ");

            TextComponent historyLink = new TextComponent("[History]");
            historyLink.setColor(net.md_5.bungee.api.ChatColor.AQUA);
            historyLink.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/history " + caseInfo.playerName));
            historyLink.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Text(ChatColor.YELLOW + "View all cases for " + caseInfo.playerName)));
            actions.addExtra(historyLink);

            if (caseInfo.active) {
                actions.addExtra(new TextComponent(" "));
                TextComponent resolveLink = new TextComponent("[Resolve]");
                resolveLink.setColor(net.md_5.bungee.api.ChatColor.GREEN);
                resolveLink.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/case resolve " + caseInfo.id));
                resolveLink.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Text(ChatColor.YELLOW + "Mark this case as resolved")));
                actions.addExtra(resolveLink);
            }

            if (sender.hasPermission("Axentra.case.delete")) {
                actions.addExtra(new TextComponent(" "));
                TextComponent deleteLink = new TextComponent("[Delete]");
                deleteLink.setColor(net.md_5.bungee.api.ChatColor.RED);
                deleteLink.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/case delete " + caseInfo.id));
                deleteLink.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Text(ChatColor.RED + "Permanently delete this case")));
                actions.addExtra(deleteLink);
            }

            ((Player) sender).spigot().sendMessage(actions);
        }

        sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "                                                ");
        return true;
    }

    /**
     * Parses the id and refuses unknown or already resolved cases, then resolves the case and logs
     * a CASE_RESOLVE action against the case's player. It needs no permission beyond Axentra.case.
     * The refusal messages echo the id as typed, so "007" shows as 007, while the success message
     * uses the parsed value 7.
     */
    private boolean handleResolve(CommandSender sender, String idStr) {
        int caseId;
        try {
            caseId = Integer.parseInt(idStr);
        } catch (NumberFormatException e) {
            sender.sendMessage(getMessage("case-invalid-id"));
            return true;
        }

        DatabaseManager.CaseInfo caseInfo = plugin.getDatabaseManager().getCase(caseId);
        if (caseInfo == null) {
            sender.sendMessage(getMessage("case-not-found").replace("%id%", idStr));
            return true;
        }

        if (!caseInfo.active) {
            sender.sendMessage(getMessage("case-already-resolved").replace("%id%", idStr));
            return true;
        }

        // The case is resolved only after every check has passed, and the log entry is written
        // after it.
        plugin.getDatabaseManager().resolveCase(caseId);
        plugin.getDatabaseManager().logAction(
                sender.getName(),
                sender instanceof Player ? ((Player) sender).getUniqueId().toString() : "CONSOLE",
                "CASE_RESOLVE",
                caseInfo.playerName,
                "Resolved case #" + caseId
        );

        sender.sendMessage(getMessage("case-resolved").replace("%id%", String.valueOf(caseId)));
        return true;
    }

    /**
     * The delete permission is checked again here because the command can be typed directly, not
     * only reached through the Delete button. Unlike resolve, deletion proceeds whether the case
     * is active or already resolved.
     */
    private boolean handleDelete(CommandSender sender, String idStr) {
        if (!sender.hasPermission("Axentra.case.delete")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        int caseId;
        try {
            caseId = Integer.parseInt(idStr);
        } catch (NumberFormatException e) {
            sender.sendMessage(getMessage("case-invalid-id"));
            return true;
        }

        DatabaseManager.CaseInfo caseInfo = plugin.getDatabaseManager().getCase(caseId);
        if (caseInfo == null) {
            sender.sendMessage(getMessage("case-not-found").replace("%id%", idStr));
            return true;
        }

        // caseInfo was fetched before the deletion, so the player name is still available for the
        // log entry.
        plugin.getDatabaseManager().deleteCase(caseId);
        plugin.getDatabaseManager().logAction(
                sender.getName(),
                sender instanceof Player ? ((Player) sender).getUniqueId().toString() : "CONSOLE",
                "CASE_DELETE",
                caseInfo.playerName,
                "Deleted case #" + caseId
        );

        sender.sendMessage(getMessage("case-deleted").replace("%id%", String.valueOf(caseId)));
        return true;
    }

    /**
     * Maps stored type names to a colored label without regard to case, so "tempban" shows as a
     * red Temp Ban. Unknown types show their raw text in gray.
     */
    private String getTypeDisplay(String type) {
        switch (type.toUpperCase()) {
            case "BAN": return ChatColor.RED + "Ban";
            case "TEMPBAN": return ChatColor.RED + "Temp Ban";
            case "MUTE": return ChatColor.GOLD + "Mute";
            case "TEMPMUTE": return ChatColor.GOLD + "Temp Mute";
            case "WARN": return ChatColor.YELLOW + "Warning";
            case "KICK": return ChatColor.LIGHT_PURPLE + "Kick";
            default: return ChatColor.GRAY + type;
        }
    }

    /**
     * Accepts epoch milliseconds written as digits, which are formatted as yyyy-MM-dd HH:mm. Any
     * other text is cut to its first 16 characters, the width of that same pattern, so a timestamp
     * string with seconds appended shows without them. Null shows as N/A.
     */
    private String formatDate(String timestamp) {
        if (timestamp == null) return "N/A";
        try {
            long millis = Long.parseLong(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return sdf.format(new Date(millis));
        } catch (NumberFormatException e) {
            if (timestamp.length() >= 16) return timestamp.substring(0, 16);
            return timestamp;
        }
    }
}
