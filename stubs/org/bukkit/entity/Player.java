// Stand-in for the Minecraft server's API (stubs/): a player, online or not, with permissions, a
// location, an inventory, an ender chest and at most one open view. What it receives is printed.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27, "Ender Chest");
    private boolean online;
    private boolean op;
    private int level;
    private Location location;
    private InetSocketAddress address;
    private InventoryView view;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    public int getLevel() { return level; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public InetSocketAddress getAddress() { return address; }
    public void setAddress(InetSocketAddress address) { this.address = address; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public InventoryView getOpenView() { return view; }

    /** Grants a node, or takes it away when it starts with '-'. */
    public void setPermission(String node) {
        if (node.startsWith("-")) permissions.remove(node.substring(1).toLowerCase());
        else permissions.add(node.toLowerCase());
    }

    @Override
    public boolean hasPermission(String node) {
        // An op holds every node here, while on the server a registered node whose default is
        // false or not-op is denied to ops too, and a node defaulting to true is granted to
        // everyone.
        return op || permissions.contains(node.toLowerCase());
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name, "(title) " + title + " | " + subtitle);
    }

    public boolean performCommand(String command) {
        return server.dispatch(this, command);
    }

    /** Moves the player; a new world fires PlayerChangedWorldEvent, as on the server. */
    public void moveTo(Location destination) {
        World from = location != null ? location.getWorld() : null;
        location = destination;
        if (from != null && from != destination.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
    }

    public boolean teleport(Location destination) {
        server.print(name, "(teleported to " + destination + ")");
        moveTo(destination);
        // This always returns true and fires no teleport event, whereas the server fires
        // PlayerTeleportEvent and returns false when a listener cancels it.
        return true;
    }

    /** Closes the view that is open first, firing its close event, as the server does. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // No open event fires here, whereas the server fires InventoryOpenEvent, which can cancel
        // the opening.
        view = new InventoryView(this, inventory);
        return view;
    }

    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) return;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Chat components: printed as legacy text, with each click command after it. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            StringBuilder clicks = new StringBuilder();
            for (BaseComponent component : components) {
                text.append(component.toLegacyText());
                collectClicks(component, clicks);
            }
            server.print(name, text + clicks.toString());
        }

        private void collectClicks(BaseComponent component, StringBuilder clicks) {
            if (component.getClickEvent() != null) clicks.append(" {click: ").append(component.getClickEvent().getValue()).append("}");
            if (component.getExtra() != null) {
                for (BaseComponent extra : component.getExtra()) collectClicks(extra, clicks);
            }
        }
    }
}
