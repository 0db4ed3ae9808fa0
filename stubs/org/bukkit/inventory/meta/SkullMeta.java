// Stand-in for the Minecraft server's API (stubs/): a player head's meta; the stand-in draws no
// faces, so the owner is accepted and not kept.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private static final long serialVersionUID = 1L;
    public boolean setOwningPlayer(OfflinePlayer owner) {
        return true;
    }
}
