// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Values in nested maps addressed by dotted paths. Reads, contains and isInt fall back to the
 * defaults, as the server API's do.
 */
public abstract class FileConfiguration implements Configuration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    private Configuration defaults;
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public FileConfigurationOptions options() { return options; }

    public boolean contains(String path) { return get(path) != null; }

    public void addDefault(String path, Object value) {
        // When the defaults given to setDefaults are not a FileConfiguration, this stub replaces
        // them with a new YamlConfiguration and loses their values. Bukkit's addDefault only
        // creates a MemoryConfiguration when there are no defaults, and otherwise adds to the
        // existing ones.
        if (!(defaults instanceof FileConfiguration)) defaults = new YamlConfiguration();
        ((FileConfiguration) defaults).set(path, value);
    }

    public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    public Configuration getDefaults() { return defaults; }

    @Override
    public Object get(String path) {
        Object v = own(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    @SuppressWarnings("unchecked")
    private Object own(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(part);
        }
        return node;
    }

    /** A null value removes the path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : v.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public boolean isInt(String path) { return get(path) instanceof Integer; }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(o.toString());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        // The section returned here answers only getKeys, whereas in Bukkit a configuration
        // section also reads and writes values under its path.
        return get(path) instanceof Map<?, ?> m ? deep -> keys((Map<String, Object>) m, "", deep) : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) { return keys(values(), "", deep); }

    @SuppressWarnings("unchecked")
    private static Set<String> keys(Map<String, Object> map, String prefix, boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof Map) out.addAll(keys((Map<String, Object>) e.getValue(), prefix + e.getKey() + ".", true));
        }
        return out;
    }

    /** This file's values, with the defaults' merged under them when copyDefaults is on. */
    protected Map<String, Object> values() {
        if (!options.copyDefaults() || !(defaults instanceof FileConfiguration d)) return root;
        return merge(d.values(), root);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> under, Map<String, Object> over) {
        Map<String, Object> out = new LinkedHashMap<>(under);
        for (Map.Entry<String, Object> e : over.entrySet()) {
            Object below = out.get(e.getKey());
            out.put(e.getKey(), below instanceof Map && e.getValue() instanceof Map
                    ? merge((Map<String, Object>) below, (Map<String, Object>) e.getValue()) : e.getValue());
        }
        return out;
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
