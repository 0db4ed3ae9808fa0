// Stand-in for the Minecraft server's API (stubs/): a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
