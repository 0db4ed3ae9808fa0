// Stand-in for the Minecraft server's API (stubs/): the base of every event.
package org.bukkit.event;

public abstract class Event {
}
