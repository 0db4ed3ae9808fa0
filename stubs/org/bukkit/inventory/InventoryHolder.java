// Stand-in for the Minecraft server's API (stubs/): what owns an inventory (the menus pass null).
package org.bukkit.inventory;

public interface InventoryHolder {
}
