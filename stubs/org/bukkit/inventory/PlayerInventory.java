// Stand-in for the Minecraft server's API (stubs/): 36 storage slots, then boots, leggings,
// chestplate and helmet (36 to 39), then the off-hand (40).
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(41, "Inventory");
    }

    @Override
    protected int storageSize() { return 36; }

    public ItemStack[] getStorageContents() { return copy(0, 36); }
    public void setStorageContents(ItemStack[] items) { put(0, 36, items); }
    public ItemStack[] getArmorContents() { return copy(36, 4); }
    public void setArmorContents(ItemStack[] items) { put(36, 4, items); }
    public ItemStack getItemInOffHand() { return getItem(40); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
}
