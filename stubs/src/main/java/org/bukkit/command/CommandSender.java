// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
