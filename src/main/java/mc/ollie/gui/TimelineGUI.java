/*
 * Builds a paged 54-slot chest view of one player's event timeline for a staff member, and handles
 * clicks on it. `open` clamps the requested page and draws borders, a header head, up to 28
 * entries in the inner grid, and navigation items. It then records itself in a static map keyed by
 * the staff member and the inventory title. `handleClick` gets the raw slot from a listener and
 * uses the `entries` and `currentPage` stored by `open` to turn pages, close the view, or run a
 * command for a linked entry. For that reason, `open` must run before any click is handled.
 */
package mc.ollie.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class TimelineGUI {

    private final App plugin;
    private final String playerName;
    private List<TimelineEntry> entries;
    private int currentPage;

    /**
     * Equals the length of `CONTENT_SLOTS`, so one page fills the grid exactly.
     */
    private static final int ITEMS_PER_PAGE = 28;
    /**
     * The inner seven columns of rows 1 to 4, skipping the side borders at columns 0 and 8.
     * Position i here holds entry page*28+i in both `open` and `handleClick`.
     */
    private static final int[] CONTENT_SLOTS = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};

    /**
     * Shared by all instances and keyed by the viewer's UUID and the full title, so two staff
     * members viewing the same player's timeline each keep their own registration.
     */
    private static final Map<String, TimelineGUI> activeGUIs = new HashMap<>();

    /**
     * Immutable event record. `type` picks the icon and the click action, and only a `linkedId`
     * above zero makes the entry clickable.
     */
    public static class TimelineEntry {
        public final String type;
        public final long time;
        public final String description;
        public final ChatColor color;
        public final int linkedId; // case id or snapshot id, -1 if none

        public TimelineEntry(String type, long time, String description, ChatColor color) {
            this(type, time, description, color, -1);
        }

        public TimelineEntry(String type, long time, String description, ChatColor color, int linkedId) {
            this.type = type;
            this.time = time;
            this.description = description;
            this.color = color;
            this.linkedId = linkedId;
        }
    }

    public TimelineGUI(App plugin, String playerName) {
        this.plugin = plugin;
        this.playerName = playerName;
    }

    /**
     * Returns null when no timeline is registered under this view title.
     */
    public static TimelineGUI getActiveGUI(UUID viewer, String title) {
        return activeGUIs.get(viewer + title);
    }

    public static void removeActiveGUI(UUID viewer, String title) {
        activeGUIs.remove(viewer + title);
    }

    /**
     * The page is clamped to 0..totalPages-1, and `entries` is kept by reference for
     * `handleClick`. Example: 57 entries give ceil(57/28) = 3 pages, so a request for page 5 shows
     * page index 2.
     */
    public void open(Player staff, List<TimelineEntry> entries, int page) {
        this.entries = entries;

        int totalPages = (int) Math.ceil((double) entries.size() / ITEMS_PER_PAGE);
        // An empty list still counts as one page, so the indicator reads 1/1 and the page clamps
        // to 0 rather than -1.
        if (totalPages == 0) totalPages = 1;
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        currentPage = page;

        String title = ChatColor.DARK_GRAY + "\u2726 " + ChatColor.DARK_PURPLE + ChatColor.BOLD + "Timeline" +
                ChatColor.DARK_GRAY + " \u2726 " + ChatColor.RESET + playerName;

        Inventory inv = Bukkit.createInventory(null, 54, title);

        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Every slot gets the background first; the later `setItem` calls overwrite it.
        for (int i = 0; i < 54; i++) inv.setItem(i, bg);

        // Top row
        ItemStack topBar = createItem(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++) inv.setItem(i, topBar);

        // Player head with entry count
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        if (skullMeta != null) {
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(playerName));
            skullMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "\u23f0 " + playerName + "'s Timeline");
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Total events: " + ChatColor.WHITE + entries.size());
            skullMeta.setLore(lore);
            head.setItemMeta(skullMeta);
        }
        // The centre of the top row replaces one of the top bar panes.
        inv.setItem(4, head);

        // Side borders
        ItemStack sideBorder = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Sets slots 9/17, 18/26, 27/35 and 36/44, the edge columns around the content grid.
        for (int row = 1; row <= 4; row++) {
            inv.setItem(row * 9, sideBorder);
            inv.setItem(row * 9 + 8, sideBorder);
        }

        // Content
        int start = page * ITEMS_PER_PAGE;
        // Example: page 2 of 57 entries gives start 56 and end 57, so only the first grid slot is
        // filled.
        int end = Math.min(start + ITEMS_PER_PAGE, entries.size());
        // Uses the server's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        for (int i = start; i < end; i++) {
            int slotIndex = i - start;
            // Never taken while `ITEMS_PER_PAGE` equals `CONTENT_SLOTS.length`; it keeps the index
            // inside the array if the two differ.
            if (slotIndex >= CONTENT_SLOTS.length) break;

            TimelineEntry entry = entries.get(i);
            Material icon = getTypeIcon(entry.type);

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Time: " + ChatColor.WHITE + sdf.format(new Date(entry.time)));
            // `truncate` keeps 50 characters and appends "...", so at most 53 are shown.
            lore.add(ChatColor.GRAY + truncate(entry.description, 50));
            // The same positive test as in `handleClick`, so the default of -1 shows no hint.
            if (entry.linkedId > 0) {
                lore.add("");
                lore.add(ChatColor.YELLOW + "\u25b6 Click for details");
            }

            inv.setItem(CONTENT_SLOTS[slotIndex], createItem(icon, entry.color + "" + ChatColor.BOLD + entry.type, lore));
        }

        // Bottom bar
        ItemStack botBar = createItem(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 45; i < 54; i++) inv.setItem(i, botBar);

        if (page > 0) {
            // `page` is zero-based, so its own value is the one-based number of the previous page:
            // on index 2 (shown as 3) the arrow says page 2.
            inv.setItem(48, createItem(Material.ARROW, ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "\u25c0 Previous",
                    ChatColor.GRAY + "Go to page " + page));
        }

        // The count is the whole list, not the entries on this page.
        inv.setItem(49, createItem(Material.BOOK, ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Page " + (page + 1) + "/" + totalPages,
                ChatColor.GRAY + "Showing " + entries.size() + " events"));

        if (page < totalPages - 1) {
            inv.setItem(50, createItem(Material.ARROW, ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Next \u25b6",
                    ChatColor.GRAY + "Go to page " + (page + 2)));
        }

        inv.setItem(53, createItem(Material.BARRIER, ChatColor.RED + "" + ChatColor.BOLD + "\u2715 Close",
                ChatColor.GRAY + "Close this menu."));

        // Register after opening, so the close event of a previous page with the same title does not unregister it
        staff.openInventory(inv);
        activeGUIs.put(staff.getUniqueId() + title, this);
    }

    public void handleClick(Player staff, int slot, String title) {
        if (slot == 53) {
            staff.closeInventory();
            return;
        }
        if (slot == 48 && currentPage > 0) {
            // Reopening builds the same title and registers again once the new view is open.
            removeActiveGUI(staff.getUniqueId(), title);
            open(staff, entries, currentPage - 1);
            return;
        }
        // Not clamped to 1 here, but for an empty list the value 0 still makes the next-page test
        // false.
        int totalPages = (int) Math.ceil((double) entries.size() / ITEMS_PER_PAGE);
        if (slot == 50 && currentPage < totalPages - 1) {
            removeActiveGUI(staff.getUniqueId(), title);
            open(staff, entries, currentPage + 1);
            return;
        }

        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                // Maps the grid position back to a list index.
                int index = currentPage * ITEMS_PER_PAGE + i;
                // Blank grid slots on the last page hold a background pane, so the listener's
                // null-item check does not filter them out; this bound does.
                if (index < entries.size()) {
                    TimelineEntry entry = entries.get(index);
                    if (entry.linkedId > 0) {
                        staff.closeInventory();
                        // Only `CASE` and `DEATH` have actions; other linked types just close the
                        // view.
                        if (entry.type.equals("CASE")) {
                            staff.performCommand("case " + entry.linkedId);
                        } else if (entry.type.equals("DEATH")) {
                            // The command runs as the staff member, so their permissions decide
                            // whether it succeeds.
                            staff.performCommand("restoreinv " + playerName + " snapshot " + entry.linkedId);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Unknown types get `PAPER`; a null type would throw, because a string switch calls
     * `hashCode`.
     */
    private Material getTypeIcon(String type) {
        switch (type) {
            case "JOIN": return Material.LIME_DYE;
            case "QUIT": return Material.GRAY_DYE;
            case "CASE": return Material.RED_CONCRETE;
            case "DEATH": return Material.SKELETON_SKULL;
            case "NAME_CHANGE": return Material.NAME_TAG;
            case "IP_CHANGE": return Material.COMPASS;
            case "TRUST_CHANGE": return Material.DIAMOND;
            case "FREEZE": return Material.ICE;
            case "UNFREEZE": return Material.BLUE_ICE;
            case "NOTE": return Material.WRITABLE_BOOK;
            case "REPORT": return Material.BELL;
            default: return Material.PAPER;
        }
    }

    /**
     * The input must be non-null.
     */
    private String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    private ItemStack createItem(Material material, String name, String... loreLines) {
        return createItem(material, name, Arrays.asList(loreLines));
    }

    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // An empty varargs call gives an empty list, so no lore is set.
            if (lore != null && !lore.isEmpty()) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
