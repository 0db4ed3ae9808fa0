// Stand-in for the Minecraft server's API (stubs/): the console, which holds every permission.
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) { server.print("console", message); }

    @Override
    public boolean hasPermission(String node) { return true; }

    @Override
    public String getName() { return "CONSOLE"; }
}
