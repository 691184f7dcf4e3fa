// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
}
