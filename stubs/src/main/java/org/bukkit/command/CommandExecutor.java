// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
