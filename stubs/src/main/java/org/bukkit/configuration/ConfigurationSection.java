// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
}
