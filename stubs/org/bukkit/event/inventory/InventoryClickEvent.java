// Stand-in for the Minecraft server's API (stubs/): a click on a raw slot of an open view. Raw
// slots number the top inventory first; the 27 main slots and then the hotbar of the player's
// own inventory follow.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot;
    private final boolean shiftClick;
    /** Kept for the plug-in's call; the stand-in moves no items on a click either way. */
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shiftClick) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.shiftClick = shiftClick;
    }

    public Player getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public int getRawSlot() { return rawSlot; }
    public boolean isShiftClick() { return shiftClick; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    public ItemStack getCurrentItem() {
        int top = view.getTopInventory().getSize();
        if (rawSlot < top) return view.getTopInventory().getItem(rawSlot);
        int below = rawSlot - top;
        return view.getPlayer().getInventory().getItem(below < 27 ? below + 9 : below - 27);
    }
}
