// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML. A file that is missing or unreadable loads empty. */
public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.isFile()) return c;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            c.load(reader);
        } catch (Exception ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (Exception ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return c;
    }

    public void load(Reader reader) {
        Object doc = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        // A top level that is not a map, such as a bare list or scalar, loads here as an empty
        // configuration, whereas Bukkit's YamlConfiguration throws InvalidConfigurationException
        // for it.
        root = doc instanceof Map<?, ?> m ? stringKeys(m) : new LinkedHashMap<>();
    }

    private static Map<String, Object> stringKeys(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> m ? stringKeys(m) : e.getValue());
        }
        return out;
    }

    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setSplitLines(false);
        Map<String, Object> values = values();
        if (values.isEmpty()) return "";
        StringWriter out = new StringWriter();
        new Yaml(new Representer(o), o).dump(values, out);
        return out.toString();
    }
}
