/*
 * Builds two 54-slot chest menus for staff: a paged list of one player's stored snapshots, and a
 * preview of a single snapshot with buttons to restore or copy it. Each open call registers this
 * instance in a static map keyed by the staff member and the exact inventory title, so the matching
 * handler can later be found through the static lookups. The list state (snapshots and
 * currentPage) stays on the instance while the preview is shown, which lets Back return to the
 * same page. Restores go
 * through SnapshotManager when the target is online; otherwise they are queued through
 * DatabaseManager, and most actions are logged there.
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
import mc.ollie.SnapshotManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Inventory GUI for browsing and restoring player snapshots.
 */
public class RestoreInvGUI {

    private final App plugin;
    private final String playerName;
    /**
     * Set by open and null until then; the click handlers index into this same list, so it must
     * not be reordered while a menu is showing.
     */
    private List<DatabaseManager.SnapshotInfo> snapshots;
    /**
     * Always a clamped, zero-based page index, written by open.
     */
    private int currentPage;

    /**
     * Equal to CONTENT_SLOTS.length, so each page fills exactly the 4x7 inner grid.
     */
    private static final int ITEMS_PER_PAGE = 28;
    /**
     * Slots in columns 1 to 7 of rows 1 to 4; columns 0 and 8 stay free for the side borders.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Keyed by the staff member's UUID and the full coloured title, which holds only the player
     * name, so each staff member's list keeps its own entry.
     */
    private static final Map<String, RestoreInvGUI> activeGUIs = new HashMap<>();
    /**
     * Keyed by the staff member's UUID and the preview title, which holds only the snapshot id.
     */
    private static final Map<String, RestoreInvGUI> previewGUIs = new HashMap<>();

    public RestoreInvGUI(App plugin, String playerName) {
        this.plugin = plugin;
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }

    public List<DatabaseManager.SnapshotInfo> getSnapshots() {
        return snapshots;
    }

    /**
     * Null until openPreview has run on this instance.
     */
    public DatabaseManager.SnapshotInfo getPreviewSnapshot() {
        return previewSnapshot;
    }

    // ==========================================
    //             STATIC LOOKUPS
    // ==========================================

    public static RestoreInvGUI getActiveGUI(UUID viewer, String title) {
        // Returns null when no list menu is registered for this viewer under that exact title.
        return activeGUIs.get(viewer + title);
    }

    public static RestoreInvGUI getPreviewGUI(UUID viewer, String title) {
        return previewGUIs.get(viewer + title);
    }

    public static void removeActiveGUI(UUID viewer, String title) {
        activeGUIs.remove(viewer + title);
    }

    public static void removePreviewGUI(UUID viewer, String title) {
        previewGUIs.remove(viewer + title);
    }

    // ==========================================
    //          SNAPSHOT LIST INVENTORY
    // ==========================================

    public void open(Player staff, List<DatabaseManager.SnapshotInfo> snapshots, int page) {
        this.snapshots = snapshots;
        // Example: 57 snapshots give ceil(57/28) = 3 pages; an empty list gives 0, which is raised
        // to 1 so the indicator reads 1/1.
        int totalPages = (int) Math.ceil((double) snapshots.size() / ITEMS_PER_PAGE);
        if (totalPages == 0)
            totalPages = 1;

        // Clamps out-of-range requests: page 5 with 3 pages becomes 2, and -1 becomes 0.
        if (page < 0)
            page = 0;
        if (page >= totalPages)
            page = totalPages - 1;
        this.currentPage = page;

        String title = ChatColor.DARK_GRAY + "✦ " + ChatColor.DARK_GREEN + ChatColor.BOLD + "Snapshots"
                + ChatColor.DARK_GRAY + " ✦ " + ChatColor.RESET + playerName;

        // Six rows of nine slots, with no holder, so the title string is the only thing that ties
        // the menu to this instance.
        Inventory inv = Bukkit.createInventory(null, 54, title);

        // Fill background
        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // The background is laid down first, and every later setItem overwrites the pane in its
        // slot.
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, bg);
        }

        // Top border
        ItemStack topBar = createItem(Material.LIME_STAINED_GLASS_PANE, " ");
        // Row 0 is slots 0 to 8; the head placed at slot 4 then overwrites the middle pane.
        for (int i = 0; i < 9; i++) {
            inv.setItem(i, topBar);
        }

        // Player head
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        if (skullMeta != null) {
            // Looks the player up by name only; the snapshot UUID is not used for the head.
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(playerName));
            skullMeta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "🗃 " + playerName + "'s Snapshots");
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Total snapshots: " + ChatColor.WHITE + snapshots.size());
            skullMeta.setLore(lore);
            head.setItemMeta(skullMeta);
        }
        inv.setItem(4, head);

        // Side borders
        ItemStack sideBorder = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Sets the left slots 9, 18, 27, 36 and the right slots 17, 26, 35, 44, framing the
        // content grid.
        for (int row = 1; row <= 4; row++) {
            inv.setItem(row * 9, sideBorder);// Left
            inv.setItem(row * 9 + 8, sideBorder);// Right
        }

        // Populate snapshot items
        int start = page * ITEMS_PER_PAGE;
        // Example: on page 1 with 57 snapshots, start is 28 and end is min(56, 57) = 56.
        int end = Math.min(start + ITEMS_PER_PAGE, snapshots.size());
        // Uses the JVM default time zone, so the displayed time depends on the server setting.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        for (int i = start; i < end; i++) {
            int slotIndex = i - start;
            // Cannot trigger while the page size matches the slot count, but it keeps the array
            // index in range if the two ever differ.
            if (slotIndex >= CONTENT_SLOTS.length)
                break;

            DatabaseManager.SnapshotInfo snap = snapshots.get(i);

            Material icon = getReasonIcon(snap.reason);
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Time: " + ChatColor.WHITE + sdf.format(new Date(snap.time)));
            lore.add(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + snap.reason);
            // Death cause is optional, so the line is left out for snapshots that have none.
            if (snap.deathCause != null) {
                lore.add(ChatColor.GRAY + "Death: " + ChatColor.WHITE + truncate(snap.deathCause, 40));
            }
            lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + snap.world);

            // Count items
            ItemStack[] items = SnapshotManager.deserializeItems(snap.inventoryData);
            // Deserializes the full inventory of every snapshot on the page just to show its item
            // count.
            lore.add(ChatColor.GRAY + "Items: " + ChatColor.WHITE + SnapshotManager.countItems(items));
            lore.add(ChatColor.GRAY + "XP: " + ChatColor.WHITE + snap.xpLevel);
            lore.add("");
            lore.add(ChatColor.YELLOW + "▶ Click to preview");

            ChatColor color = getReasonColor(snap.reason);
            inv.setItem(CONTENT_SLOTS[slotIndex],
                    createItem(icon, color + "" + ChatColor.BOLD + snap.reason + " #" + snap.id, lore));
        }

        // Bottom navigation
        ItemStack botBar = createItem(Material.LIME_STAINED_GLASS_PANE, " ");
        // Fills row 5 (slots 45 to 53); the navigation buttons below overwrite single slots in it.
        for (int i = 45; i < 54; i++) {
            inv.setItem(i, botBar);
        }

        // Previous page
        if (page > 0) {
            // page is zero-based, so on index 2 the indicator shows "Page 3" and this button says
            // "Go to page 2".
            inv.setItem(48, createItem(Material.ARROW, ChatColor.GREEN + "" + ChatColor.BOLD + "◀ Previous",
                    ChatColor.GRAY + "Go to page " + page));
        }

        // Page indicator
        inv.setItem(49, createItem(Material.BOOK,
                ChatColor.GREEN + "" + ChatColor.BOLD + "Page " + (page + 1) + "/" + totalPages,
                ChatColor.GRAY + "Showing " + snapshots.size() + " snapshots"));

        // Next page
        if (page < totalPages - 1) {
            // page + 2 converts the zero-based index of the next page into its one-based number.
            inv.setItem(50, createItem(Material.ARROW, ChatColor.GREEN + "" + ChatColor.BOLD + "Next ▶",
                    ChatColor.GRAY + "Go to page " + (page + 2)));
        }

        // Close button
        inv.setItem(53, createItem(Material.BARRIER, ChatColor.RED + "" + ChatColor.BOLD + "✕ Close",
                ChatColor.GRAY + "Close this menu."));

        // Registered after opening, so the close event of a previous page with the same title does
        // not unregister it.
        staff.openInventory(inv);
        activeGUIs.put(staff.getUniqueId() + title, this);
    }

    // ==========================================
    //          SNAPSHOT PREVIEW INVENTORY
    // ==========================================

    private DatabaseManager.SnapshotInfo previewSnapshot;

    /**
     * Replaces previewSnapshot but leaves snapshots and currentPage alone, so Back can rebuild the
     * same list page.
     */
    public void openPreview(Player staff, DatabaseManager.SnapshotInfo snapshot) {
        this.previewSnapshot = snapshot;

        String title = ChatColor.DARK_GRAY + "✦ " + ChatColor.GOLD + ChatColor.BOLD + "Preview"
                + ChatColor.DARK_GRAY + " ✦ " + ChatColor.RESET + "#" + snapshot.id;

        Inventory inv = Bukkit.createInventory(null, 54, title);

        // Fill background
        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, bg);
        }

        // Main inventory contents
        ItemStack[] items = SnapshotManager.deserializeItems(snapshot.inventoryData);
        // Slots 0 to 35 mirror the first 36 stored entries; null entries leave the background pane
        // showing.
        for (int i = 0; i < Math.min(items.length, 36); i++) {
            if (items[i] != null) {
                inv.setItem(i, items[i]);
            }
        }

        // Armor slots
        ItemStack[] armor = SnapshotManager.deserializeItems(snapshot.armorData);
        // Armor entries go into slots 36 to 39 in their stored order.
        for (int i = 0; i < Math.min(armor.length, 4); i++) {
            if (armor[i] != null) {
                inv.setItem(36 + i, armor[i]);
            }
        }

        // Offhand
        ItemStack offhand = SnapshotManager.deserializeItem(snapshot.offhandData);
        if (offhand != null) {
            // Offhand sits at slot 40; slots 41 to 44 keep the background pane.
            inv.setItem(40, offhand);
        }

        // Bottom bar
        ItemStack botBar = createItem(Material.ORANGE_STAINED_GLASS_PANE, " ");
        // Any snapshot items that map past slot 44 would be hidden by this bar, which is why each
        // loop above stops at its cap.
        for (int i = 45; i < 54; i++) {
            inv.setItem(i, botBar);
        }

        // Restore Inventory button
        inv.setItem(46, createItem(Material.CHEST, ChatColor.GREEN + "" + ChatColor.BOLD + "Restore Inventory",
                ChatColor.GRAY + "Replace the player's inventory.", "", ChatColor.YELLOW + "▶ Click to restore"));

        // Restore Enderchest
        inv.setItem(47, createItem(Material.ENDER_CHEST,
                ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Restore Enderchest",
                ChatColor.GRAY + "Replace the player's enderchest.", "", ChatColor.YELLOW + "▶ Click to restore"));

        // Copy to Self
        inv.setItem(48, createItem(Material.HOPPER, ChatColor.AQUA + "" + ChatColor.BOLD + "Copy to Self",
                ChatColor.GRAY + "Give these items to yourself.", "", ChatColor.YELLOW + "▶ Click to copy"));

        // Back
        inv.setItem(53,
                createItem(Material.ARROW, ChatColor.YELLOW + "" + ChatColor.BOLD + "◀ Back",
                        ChatColor.GRAY + "Go back to snapshot list."));

        previewGUIs.put(staff.getUniqueId() + title, this);
        staff.openInventory(inv);
    }

    // ==========================================
    //          CLICK HANDLERS
    // ==========================================

    public void handleListClick(Player staff, int slot, String title) {
        // Close
        if (slot == 53) {
            staff.closeInventory();
            return;
        }

        // Previous page
        if (slot == 48 && currentPage > 0) {
            // The list title does not depend on the page, so open re-registers under the same key
            // right after this removal.
            removeActiveGUI(staff.getUniqueId(), title);
            open(staff, snapshots, currentPage - 1);
            return;
        }

        // Next page
        int totalPages = (int) Math.ceil((double) snapshots.size() / ITEMS_PER_PAGE);
        if (slot == 50 && currentPage < totalPages - 1) {
            removeActiveGUI(staff.getUniqueId(), title);
            open(staff, snapshots, currentPage + 1);
            return;
        }

        // Check if a content slot was clicked
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                // Example: on page 1, slot 19 is position 7 in CONTENT_SLOTS, so the index is 28 +
                // 7 = 35.
                int index = currentPage * ITEMS_PER_PAGE + i;
                // Empty grid slots on the last page map past the end of the list; clicking them
                // does nothing except return.
                if (index < snapshots.size()) {
                    removeActiveGUI(staff.getUniqueId(), title);
                    openPreview(staff, snapshots.get(index));
                }
                return;
            }
        }
    }

    public void handlePreviewClick(Player staff, int slot, String title) {
        // Guards against a click before openPreview has set a snapshot.
        if (previewSnapshot == null)
            return;

        // Restore Inventory
        if (slot == 46) {
            staff.closeInventory();
            // Resolves the target by the snapshot's stored UUID, the same one the offline branch
            // queues by.
            Player target = Bukkit.getPlayer(UUID.fromString(previewSnapshot.playerUuid));
            if (target != null && target.isOnline()) {
                // Save current state before overwriting
                plugin.getSnapshotManager().createSnapshot(target, "MANUAL", null);
                plugin.getSnapshotManager().restoreInventory(target, previewSnapshot);
                staff.sendMessage(ChatColor.GREEN + "Restored inventory of " + playerName
                        + " from snapshot #" + previewSnapshot.id);
                plugin.getDatabaseManager().logAction(staff.getName(), staff.getUniqueId().toString(),
                        "INVENTORY_RESTORE", playerName, "Snapshot #" + previewSnapshot.id);
            } else {
                // Target is offline, queue it
                plugin.getDatabaseManager().addPendingRestore(previewSnapshot.playerUuid,
                        previewSnapshot.id, "INVENTORY", staff.getName());
                staff.sendMessage(
                        ChatColor.YELLOW + playerName + " is offline. Restore queued for next login.");
                plugin.getDatabaseManager().logAction(staff.getName(), staff.getUniqueId().toString(),
                        "INVENTORY_RESTORE", playerName, "Snapshot #" + previewSnapshot.id + " (queued)");
            }
            return;
        }

        // Restore Enderchest
        if (slot == 47) {
            staff.closeInventory();
            Player target = Bukkit.getPlayer(UUID.fromString(previewSnapshot.playerUuid));
            if (target != null && target.isOnline()) {
                // The enderchest path restores directly without first saving a MANUAL snapshot of
                // the current state.
                plugin.getSnapshotManager().restoreEnderchest(target, previewSnapshot);
                staff.sendMessage(ChatColor.GREEN + "Restored enderchest of " + playerName
                        + " from snapshot #" + previewSnapshot.id);
                plugin.getDatabaseManager().logAction(staff.getName(), staff.getUniqueId().toString(),
                        "INVENTORY_RESTORE", playerName, "Enderchest from Snapshot #" + previewSnapshot.id);
            } else {
                plugin.getDatabaseManager().addPendingRestore(previewSnapshot.playerUuid,
                        previewSnapshot.id, "ENDERCHEST", staff.getName());
                staff.sendMessage(ChatColor.YELLOW + playerName
                        + " is offline. Enderchest restore queued for next login.");
            }
            return;
        }

        // Copy to Self
        if (slot == 48) {
            staff.closeInventory();
            // Give items to the staff member: the inventory, armour and offhand shown in the preview
            List<ItemStack> items = new ArrayList<>(Arrays.asList(SnapshotManager.deserializeItems(previewSnapshot.inventoryData)));
            items.addAll(Arrays.asList(SnapshotManager.deserializeItems(previewSnapshot.armorData)));
            items.add(SnapshotManager.deserializeItem(previewSnapshot.offhandData));
            for (ItemStack item : items) {
                if (item != null && !item.getType().isAir()) {
                    // addItem returns the stacks that did not fit, and each one is dropped at the
                    // staff member's feet so nothing is lost.
                    HashMap<Integer, ItemStack> overflow = staff.getInventory().addItem(item);
                    for (ItemStack drop : overflow.values()) {
                        staff.getWorld().dropItemNaturally(staff.getLocation(), drop);
                    }
                }
            }
            staff.sendMessage(ChatColor.GREEN + "Copied items from snapshot #" + previewSnapshot.id
                    + " to your inventory.");
            plugin.getDatabaseManager().logAction(staff.getName(), staff.getUniqueId().toString(),
                    "INVENTORY_COPY", playerName, "Snapshot #" + previewSnapshot.id);
            return;
        }

        // Back button
        if (slot == 53) {
            // Returns to the remembered page; open clamps it again in case the list has changed
            // size.
            removePreviewGUI(staff.getUniqueId(), title);
            // Re-open the snapshot list
            if (snapshots != null) {
                // snapshots is null only when openPreview ran without a prior open, and then there
                // is no list to return to.
                open(staff, snapshots, currentPage);
            } else {
                staff.closeInventory();
            }
        }
    }

    // ==========================================
    //              HELPERS
    // ==========================================

    private Material getReasonIcon(String reason) {
        // A null or unknown reason falls back to a chest icon; QUIT and JOIN share the door icon
        // and are told apart only by colour.
        if (reason == null)
            return Material.CHEST;
        return switch (reason) {
            case "DEATH" -> Material.SKELETON_SKULL;
            case "QUIT" -> Material.OAK_DOOR;
            case "JOIN" -> Material.OAK_DOOR;
            case "WORLD_CHANGE" -> Material.ENDER_PEARL;
            case "MANUAL" -> Material.WRITABLE_BOOK;
            case "CLEAR" -> Material.BARRIER;
            default -> Material.CHEST;
        };
    }

    /**
     * Uses the same reason keys as getReasonIcon, with gray for null or unknown reasons.
     */
    private ChatColor getReasonColor(String reason) {
        if (reason == null)
            return ChatColor.GRAY;
        return switch (reason) {
            case "DEATH" -> ChatColor.RED;
            case "QUIT" -> ChatColor.YELLOW;
            case "JOIN" -> ChatColor.GREEN;
            case "WORLD_CHANGE" -> ChatColor.LIGHT_PURPLE;
            case "MANUAL" -> ChatColor.AQUA;
            case "CLEAR" -> ChatColor.DARK_RED;
            default -> ChatColor.GRAY;
        };
    }

    private String truncate(String s, int max) {
        // Example: a 50-character cause becomes its first 40 characters plus "...", 43 in all; s
        // must be non-null, which the caller checks.
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    private ItemStack createItem(Material material, String name, String... loreLines) {
        // With no lore arguments this passes an empty list, so the item gets no lore.
        return createItem(material, name, Arrays.asList(loreLines));
    }

    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Meta can be null for materials that have none, and the item is then returned without a
        // name.
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
