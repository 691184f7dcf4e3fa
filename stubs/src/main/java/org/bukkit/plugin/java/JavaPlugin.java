// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.host.StandInServer;

/** A plug-in's main class; the host loader calls init, then onEnable, and onDisable at stop. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File source;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Called once by the host loader before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File source, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.source = source;
        this.logger = logger;
        description.getCommands().forEach((name, spec) -> {
            List<String> aliases = new ArrayList<>();
            if (spec.get("aliases") instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a)));
            commands.put(name, new PluginCommand(name, aliases));
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override
    public String getName() { return description.getName(); }
    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public PluginDescriptionFile getDescription() { return description; }
    /**
     * Looks up only the exact name listed under commands in plugin.yml, while Bukkit lowercases
     * the name and also tries the plugin-name-prefixed form through the server.
     */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** config.yml in the data folder, over the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in == null) return;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            config.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Cannot read the bundled config.yml", ex);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), ex);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** A file of the plug-in's jar (or classes folder), or null. */
    public InputStream getResource(String name) {
        return StandInServer.resource(source, name);
    }

    /**
     * No check for a null or empty name here and no turning of backslashes into slashes, unlike
     * Bukkit, which does both before it looks for the resource.
     */
    public void saveResource(String name, boolean replace) {
        InputStream in = getResource(name);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found in " + source);
        File out = new File(dataFolder, name);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }
}
