// Stand-in for the Minecraft server's API (stubs/): a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private static final int MAX_STACK = 64;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return copy(0, slots.length);
    }

    /** Fills the slots from the start; slots past the array's length are emptied. */
    public void setContents(ItemStack[] items) {
        put(0, slots.length, items);
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    /** The slots that addItem fills; the player's inventory keeps armour and off-hand out. */
    protected int storageSize() {
        return slots.length;
    }

    protected ItemStack[] copy(int from, int count) {
        ItemStack[] items = new ItemStack[count];
        for (int i = 0; i < count; i++) items[i] = slots[from + i] == null ? null : slots[from + i].clone();
        return items;
    }

    protected void put(int from, int count, ItemStack[] items) {
        for (int i = 0; i < count; i++) setItem(from + i, items != null && i < items.length ? items[i] : null);
    }

    /** Tops up like stacks, then fills empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> overflow = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int left = items[index].getAmount();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int i = 0; i < storageSize() && left > 0; i++) {
                    ItemStack slot = slots[i];
                    boolean fits = pass == 0 ? slot != null && slot.isSimilar(items[index]) : slot == null;
                    if (!fits) continue;
                    if (slot == null) {
                        slot = items[index].clone();
                        slot.setAmount(0);
                        slots[i] = slot;
                    }
                    int moved = Math.min(left, MAX_STACK - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    left -= moved;
                }
            }
            if (left > 0) {
                ItemStack rest = items[index].clone();
                rest.setAmount(left);
                overflow.put(index, rest);
            }
        }
        return overflow;
    }
}
