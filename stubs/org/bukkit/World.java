// Stand-in for the Minecraft server's API (stubs/): a loaded world; dropped items are printed.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("world", "dropped " + item + " at " + location);
    }
}
