// Stand-in for the Minecraft server's API (stubs/): anyone who can run commands.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String node);

    String getName();
}
