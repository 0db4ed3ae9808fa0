// Stand-in for the Minecraft server's API (stubs/): an item's display name and lore.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ItemMeta implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String displayName;
    private List<String> lore;

    public void setDisplayName(String name) { this.displayName = name; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Only the name and lore are compared here, whereas Bukkit's meta also compares
        // enchantments, flags and other data.
        return other instanceof ItemMeta meta && other.getClass() == getClass()
                && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    @Override
    public String toString() {
        return (displayName != null ? " \"" + displayName + "\"" : "")
                + (lore != null ? " " + String.join(" | ", lore) : "");
    }
}
