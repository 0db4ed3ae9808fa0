/*
 * Builds a 54-slot chest menu that lists a player's homes 28 per page, and turns clicks in it into
 * page changes, teleports or deletions. open draws borders, home icons and navigation items. It
 * stores the list and page it used, then registers this instance in a static map keyed by the viewer
 * and the menu title. getActiveGUI hands that instance back so handleClick can be called on it.
 * handleClick reads the homes and currentPage that open stored, so open must run first.
 */
package mc.ollie.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HomesGUI {

    private final App plugin;
    private final String playerName;
    /**
     * When true, shift-clicking a home deletes it and the lore says so; otherwise every home click
     * teleports.
     */
    private final boolean isOwn;
    private List<DatabaseManager.HomeInfo> homes;
    private int currentPage;
    /**
     * Equals CONTENT_SLOTS.length, so one page exactly fills the four inner rows.
     */
    private static final int ITEMS_PER_PAGE = 28;
    /**
     * The inner seven columns of rows 1–4 in the 9-wide grid; position i on a page shows home
     * currentPage * 28 + i.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Keyed by the viewer's UUID and the title, so two viewers of the same player's homes each keep
     * their own instance.
     */
    private static final Map<String, HomesGUI> activeGUIs = new HashMap<>();

    public HomesGUI(App plugin, String playerName, boolean isOwn) {
        this.plugin = plugin;
        this.playerName = playerName;
        this.isOwn = isOwn;
    }

    public static HomesGUI getActiveGUI(UUID viewer, String title) {
        return activeGUIs.get(viewer + title);
    }

    public static void removeActiveGUI(UUID viewer, String title) {
        activeGUIs.remove(viewer + title);
    }

    /**
     * The page is clamped into range: 30 homes give ceil(30 / 28) = 2 pages, so a request for page
     * 5 becomes page 1, showing homes 28 and 29.
     */
    public void open(Player viewer, List<DatabaseManager.HomeInfo> homes, int page) {
        this.homes = homes;
        int totalPages = (int) Math.ceil((double) homes.size() / ITEMS_PER_PAGE);
        // An empty list still counts as one page, so the clamp gives page 0 and the menu shows
        // only its frame.
        if (totalPages == 0) totalPages = 1;
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        this.currentPage = page;

        String title = "" + ChatColor.DARK_GRAY + "✦ " + ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "Homes" + ChatColor.DARK_GRAY + " ✦ " + ChatColor.RESET + playerName;
        Inventory inv = Bukkit.createInventory(null, 54, title);

        // Black glass goes into every slot first; every later setItem overwrites part of it, so
        // this fill must stay first.
        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) inv.setItem(i, bg);

        ItemStack topBar = createItem(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++) inv.setItem(i, topBar);

        // When isOwn is false, the delete hint becomes an empty lore line.
        inv.setItem(4, createItem(Material.RED_BED,
                "" + ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "⌂ " + playerName + "'s Homes",
                Arrays.asList("",
                        ChatColor.GRAY + "Total homes: " + ChatColor.WHITE + homes.size(),
                        "",
                        ChatColor.YELLOW + "Click" + ChatColor.GRAY + " to teleport",
                        isOwn ? ChatColor.YELLOW + "Shift-Click" + ChatColor.GRAY + " to delete" : "")));

        ItemStack sideBorder = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Slots row*9 and row*9+8 are the left and right edge columns (9, 17, … 36, 44), which
        // CONTENT_SLOTS never uses.
        for (int row = 1; row <= 4; row++) {
            inv.setItem(row * 9, sideBorder);
            inv.setItem(row * 9 + 8, sideBorder);
        }

        int start = page * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, homes.size());

        for (int i = start; i < end; i++) {
            int slotIndex = i - start;
            if (slotIndex >= CONTENT_SLOTS.length) break;

            DatabaseManager.HomeInfo home = homes.get(i);
            Material icon = getWorldIcon(home.world);

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + home.world);
            lore.add(ChatColor.GRAY + "Location: " + ChatColor.WHITE + String.format("%.1f, %.1f, %.1f", home.x, home.y, home.z));
            lore.add("");
            lore.add(ChatColor.YELLOW + "▶ Click to teleport");
            if (isOwn) {
                lore.add(ChatColor.RED + "▶ Shift-Click to delete");
            }

            inv.setItem(CONTENT_SLOTS[slotIndex], createItem(icon, "" + ChatColor.LIGHT_PURPLE + ChatColor.BOLD + home.name, lore));
        }

        // The bottom bar is laid down before the arrows, book and close button so that they
        // replace its panes.
        ItemStack botBar = createItem(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 45; i < 54; i++) inv.setItem(i, botBar);

        if (page > 0) {
            // page is zero-based, so this lore shows the one-based number of the previous page: on
            // index 1 it reads "Go to page 1".
            inv.setItem(48, createItem(Material.ARROW,
                    "" + ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "◀ Previous",
                    Collections.singletonList(ChatColor.GRAY + "Go to page " + page)));
        }
        inv.setItem(49, createItem(Material.BOOK,
                "" + ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "Page " + (page + 1) + "/" + totalPages,
                Collections.singletonList(ChatColor.GRAY + "Showing " + homes.size() + " homes")));
        if (page < totalPages - 1) {
            inv.setItem(50, createItem(Material.ARROW,
                    "" + ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "Next ▶",
                    Collections.singletonList(ChatColor.GRAY + "Go to page " + (page + 2))));
        }

        inv.setItem(53, createItem(Material.BARRIER,
                "" + ChatColor.RED + ChatColor.BOLD + "✕ Close",
                Collections.singletonList(ChatColor.GRAY + "Close this menu.")));

        // Registered after opening, so the close event of a previous page with the same title does
        // not unregister it.
        viewer.openInventory(inv);
        activeGUIs.put(viewer.getUniqueId() + title, this);
    }

    /**
     * Checks the close, previous and next slots in that order, then the content slots; any other
     * slot does nothing.
     */
    public void handleClick(Player viewer, int slot, String title, boolean shiftClick) {
        if (slot == 53) {
            viewer.closeInventory();
            return;
        }

        if (slot == 48 && currentPage > 0) {
            // open puts the same title back with this instance, now holding the new currentPage.
            removeActiveGUI(viewer.getUniqueId(), title);
            open(viewer, homes, currentPage - 1);
            return;
        }

        // Recomputed without the empty-list adjustment; with no homes it is 0, so the next-page
        // test fails.
        int totalPages = (int) Math.ceil((double) homes.size() / ITEMS_PER_PAGE);
        if (slot == 50 && currentPage < totalPages - 1) {
            removeActiveGUI(viewer.getUniqueId(), title);
            open(viewer, homes, currentPage + 1);
            return;
        }

        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                // On page 1, slot 19 is CONTENT_SLOTS index 7, which gives home 28 + 7 = 35.
                int index = currentPage * ITEMS_PER_PAGE + i;
                if (index < homes.size()) {
                    DatabaseManager.HomeInfo home = homes.get(index);
                    if (shiftClick && isOwn) {
                        viewer.closeInventory();
                        // The delete uses the viewer's UUID and the home name and runs off the
                        // main thread. The confirmation is then scheduled back onto the server
                        // thread with runTask.
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                            plugin.getDatabaseManager().deleteHome(viewer.getUniqueId().toString(), home.name);
                            Bukkit.getScheduler().runTask(plugin, () ->
                                    viewer.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                            plugin.getFileManager().getMessages().getString("prefix", "") + " " +
                                                    plugin.getFileManager().getMessages().getString("delhome-success", "Home deleted.").replace("%home%", home.name))));
                        });
                    } else {
                        viewer.closeInventory();
                        // If the world isn't loaded, getWorld returns null, and the click only
                        // closes the menu, with no message.
                        World world = Bukkit.getWorld(home.world);
                        if (world != null) {
                            Location loc = new Location(world, home.x, home.y, home.z, home.yaw, home.pitch);
                            viewer.teleport(loc);
                            viewer.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                    plugin.getFileManager().getMessages().getString("prefix", "") + " " +
                                            plugin.getFileManager().getMessages().getString("home-teleported", "Teleported to home.").replace("%home%", home.name)));
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Matches substrings in order: "world_nether" gives netherrack, and "world_the_end" gives end
     * stone. Any other name containing "end" also gets end stone.
     */
    private Material getWorldIcon(String worldName) {
        if (worldName.contains("nether")) return Material.NETHERRACK;
        if (worldName.contains("end")) return Material.END_STONE;
        return Material.RED_BED;
    }

    /**
     * ItemMeta can be null (for example for air), in which case the item is returned unnamed. Lore
     * is set only when the list is non-empty, so the two-argument overload leaves it unset.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createItem(Material material, String name) {
        return createItem(material, name, null);
    }
}
