// Stand-in for the Minecraft server's API (stubs/): a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {
}
