// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/** What plugin.yml says: name, version, main class, commands and permissions. */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) { this.yaml = yaml; }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }
    public Map<String, Map<String, Object>> getPermissions() { return section("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
        return out;
    }
}
