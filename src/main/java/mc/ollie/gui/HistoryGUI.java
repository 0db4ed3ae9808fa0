/*
 * Builds a paged 54-slot chest view of one player's cases for a staff member, and handles clicks
 * on it. `open` clamps the requested page and draws the same frame as TimelineGUI: borders, a
 * header head, up to 28 cases in the inner grid, and navigation items. It then records itself in
 * a static map keyed by the staff member and the inventory title. `handleClick` uses the `cases`
 * and `currentPage` stored by `open` to turn pages, close the view, or run `case ID` for a clicked
 * case.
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
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class HistoryGUI {

    private final App plugin;
    private final String playerName;
    private List<DatabaseManager.CaseInfo> cases;
    private int currentPage;

    /**
     * Equals the length of `CONTENT_SLOTS`, so one page fills the grid exactly.
     */
    private static final int ITEMS_PER_PAGE = 28;
    /**
     * The inner seven columns of rows 1 to 4, skipping the side borders at columns 0 and 8.
     */
    private static final int[] CONTENT_SLOTS = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};

    /**
     * Keyed by the viewer's UUID and the full title, which varies only by `playerName`.
     */
    private static final Map<String, HistoryGUI> activeGUIs = new HashMap<>();

    public HistoryGUI(App plugin, String playerName) {
        this.plugin = plugin;
        this.playerName = playerName;
    }

    /**
     * Returns null when no history view is registered under this title.
     */
    public static HistoryGUI getActiveGUI(UUID viewer, String title) {
        return activeGUIs.get(viewer + title);
    }

    public static void removeActiveGUI(UUID viewer, String title) {
        activeGUIs.remove(viewer + title);
    }

    /**
     * `cases` arrive newest first and are kept by reference for `handleClick`. The page is clamped
     * to 0..totalPages-1.
     */
    public void open(Player staff, List<DatabaseManager.CaseInfo> cases, int page) {
        this.cases = cases;

        int totalPages = (int) Math.ceil((double) cases.size() / ITEMS_PER_PAGE);
        // An empty list still counts as one page.
        if (totalPages == 0) totalPages = 1;
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        currentPage = page;

        String title = ChatColor.DARK_GRAY + "\u2726 " + ChatColor.RED + ChatColor.BOLD + "History" +
                ChatColor.DARK_GRAY + " \u2726 " + ChatColor.RESET + playerName;

        Inventory inv = Bukkit.createInventory(null, 54, title);

        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) inv.setItem(i, bg);

        // Top row
        ItemStack topBar = createItem(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++) inv.setItem(i, topBar);

        // Player head with case counts
        int activeCount = 0;
        for (DatabaseManager.CaseInfo c : cases) if (c.active) activeCount++;
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        if (skullMeta != null) {
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(playerName));
            skullMeta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + playerName + "'s History");
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Total cases: " + ChatColor.WHITE + cases.size());
            lore.add(ChatColor.GRAY + "Active: " + ChatColor.WHITE + activeCount);
            skullMeta.setLore(lore);
            head.setItemMeta(skullMeta);
        }
        inv.setItem(4, head);

        // Side borders
        ItemStack sideBorder = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int row = 1; row <= 4; row++) {
            inv.setItem(row * 9, sideBorder);
            inv.setItem(row * 9 + 8, sideBorder);
        }

        // Content
        int start = page * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, cases.size());
        // Uses the server's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        for (int i = start; i < end; i++) {
            int slotIndex = i - start;
            if (slotIndex >= CONTENT_SLOTS.length) break;

            DatabaseManager.CaseInfo c = cases.get(i);
            // Active cases stand out in red; resolved ones are plain paper.
            Material icon = c.active ? Material.RED_CONCRETE : Material.PAPER;

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + (c.reason != null ? c.reason : "No reason"));
            lore.add(ChatColor.GRAY + "Issued by: " + ChatColor.WHITE + c.issuedBy);
            lore.add(ChatColor.GRAY + "Date: " + ChatColor.WHITE + formatDate(sdf, c.issuedAt));
            lore.add(ChatColor.GRAY + "Status: " + (c.active ? ChatColor.RED + "Active" : ChatColor.GREEN + "Resolved"));
            lore.add("");
            lore.add(ChatColor.YELLOW + "\u25b6 Click for details");

            inv.setItem(CONTENT_SLOTS[slotIndex], createItem(icon,
                    (c.active ? ChatColor.RED : ChatColor.GRAY) + "" + ChatColor.BOLD + c.type + " #" + c.id, lore));
        }

        // Bottom bar
        ItemStack botBar = createItem(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 45; i < 54; i++) inv.setItem(i, botBar);

        if (page > 0) {
            inv.setItem(48, createItem(Material.ARROW, ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "\u25c0 Previous",
                    ChatColor.GRAY + "Go to page " + page));
        }

        inv.setItem(49, createItem(Material.BOOK, ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Page " + (page + 1) + "/" + totalPages,
                ChatColor.GRAY + "Showing " + cases.size() + " cases"));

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
            removeActiveGUI(staff.getUniqueId(), title);
            open(staff, cases, currentPage - 1);
            return;
        }
        int totalPages = (int) Math.ceil((double) cases.size() / ITEMS_PER_PAGE);
        if (slot == 50 && currentPage < totalPages - 1) {
            removeActiveGUI(staff.getUniqueId(), title);
            open(staff, cases, currentPage + 1);
            return;
        }

        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                int index = currentPage * ITEMS_PER_PAGE + i;
                // Blank grid slots on the last page hold a background pane; this bound skips them.
                if (index < cases.size()) {
                    staff.closeInventory();
                    // Runs as the staff member, so their permissions decide what they see.
                    staff.performCommand("case " + cases.get(index).id);
                }
                break;
            }
        }
    }

    /**
     * issuedAt is text holding epoch milliseconds; anything else is shown as stored.
     */
    private String formatDate(SimpleDateFormat sdf, String issuedAt) {
        try {
            return sdf.format(new Date(Long.parseLong(issuedAt)));
        } catch (Exception e) {
            return issuedAt;
        }
    }

    private ItemStack createItem(Material material, String name, String... loreLines) {
        return createItem(material, name, Arrays.asList(loreLines));
    }

    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
