// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.configuration;

import java.util.List;

/** Values by dotted path. */
public interface Configuration extends ConfigurationSection {
    Object get(String path);
    List<String> getStringList(String path);
}
