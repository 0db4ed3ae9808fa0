/*
 * Takes and restores inventory snapshots. A snapshot holds the player's 36 storage slots, four
 * armour slots, off-hand item and ender chest, each stored through DatabaseManager as Base64 text
 * of the server API's object streams, along with the XP level and world name. The static helpers
 * (de)serialise item arrays and single items and count items for the menus; cleanupSnapshots keeps
 * only the newest snapshots of a player, as many as protection.yml allows.
 */
package mc.ollie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class SnapshotManager {

    private final App plugin;

    public SnapshotManager(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Stores the player's current items and returns the new snapshot's id, or -1 when the items
     * could not be serialised.
     */
    public int createSnapshot(Player player, String reason, String deathCause) {
        PlayerInventory inv = player.getInventory();
        String inventoryData, armorData, offhandData, enderchestData;
        try {
            inventoryData = serializeItems(inv.getStorageContents());
            armorData = serializeItems(inv.getArmorContents());
            offhandData = serializeItem(inv.getItemInOffHand());
            enderchestData = serializeItems(player.getEnderChest().getContents());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save snapshot of " + player.getName() + ": " + e.getMessage());
            return -1;
        }
        return plugin.getDatabaseManager().saveSnapshot(player.getUniqueId().toString(), reason,
                player.getWorld().getName(), player.getLevel(), deathCause,
                inventoryData, armorData, offhandData, enderchestData);
    }

    public void restoreInventory(Player player, DatabaseManager.SnapshotInfo snap) {
        PlayerInventory inv = player.getInventory();
        inv.setStorageContents(deserializeItems(snap.inventoryData));
        inv.setArmorContents(deserializeItems(snap.armorData));
        inv.setItemInOffHand(deserializeItem(snap.offhandData));
    }

    public void restoreEnderchest(Player player, DatabaseManager.SnapshotInfo snap) {
        player.getEnderChest().setContents(deserializeItems(snap.enderchestData));
    }

    public void cleanupSnapshots(String uuid) {
        int max = plugin.getFileManager().getProtection().getInt("snapshots.max-per-player", 50);
        plugin.getDatabaseManager().deleteOldSnapshots(uuid, max);
    }

    // Format: the array length (writeInt), then each stack, null included (writeObject).
    static String serializeItems(ItemStack[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeObject(item);
            }
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static String serializeItem(ItemStack item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Returns an empty array for missing or unreadable data. */
    public static ItemStack[] deserializeItems(String data) {
        if (data == null || data.isEmpty()) return new ItemStack[0];
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) in.readObject();
            }
            return items;
        } catch (IOException | ClassNotFoundException e) {
            return new ItemStack[0];
        }
    }

    /** Returns null for missing or unreadable data. */
    public static ItemStack deserializeItem(String data) {
        if (data == null || data.isEmpty()) return null;
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return (ItemStack) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /** Total amount of the non-empty stacks. */
    public static int countItems(ItemStack[] items) {
        int count = 0;
        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) count += item.getAmount();
        }
        return count;
    }
}
