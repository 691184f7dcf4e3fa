/*
 * Holds the plugin's chat text in static state. init copies each bundled language file that the
 * jar contains and the data folder lacks, then reload picks the file for the configured language
 * and backs it with messages.yml as defaults. get, getList and send look up a path, fill in
 * placeholders and translate color codes through apply and color. Until init has run, lookups
 * return empty text and the config helpers return their defaults, so init must come first.
 */
package me.cheese.tradepost.tradepost;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messages {
    private static JavaPlugin plugin;
    private static YamlConfiguration messages;
    private static final List<String> BUNDLED_FILES = List.of(
            "messages.yml",
            "messages_es.yml",
            "messages_fr.yml",
            "messages_de.yml",
            "messages_pt.yml",
            "messages_zh.yml",
            "messages_ja.yml",
            "messages_vi.yml",
            "messages_tr.yml",
            "messages_nl.yml",
            "messages_hi.yml"
    );

    private Messages() {}

    public static void init(JavaPlugin javaPlugin) {
        plugin = javaPlugin;
        for (String fileName : BUNDLED_FILES) {
            saveIfMissing(fileName);
        }
        reload();
    }

    public static void reload() {
        if (plugin == null) {
            return;
        }
        String lang = plugin.getConfig().getString("tradepost.language", "en");
        String fileName = "messages.yml";
        // Any language other than en maps to messages_<lang>.yml, copied from the jar if it is
        // there; when no such file exists, for example for an unsupported code, messages.yml is
        // used.
        if (!lang.equalsIgnoreCase("en")) {
            String candidate = "messages_" + lang.toLowerCase(Locale.ROOT) + ".yml";
            saveIfMissing(candidate);
            File candidateFile = new File(plugin.getDataFolder(), candidate);
            if (candidateFile.exists()) {
                fileName = candidate;
            }
        }
        File file = new File(plugin.getDataFolder(), fileName);
        messages = loadUtf8(file);
        File fallback = new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration fallbackCfg = loadUtf8(fallback);
        // Keys missing from the chosen language fall back to messages.yml through defaults; when
        // en is chosen, both configurations are read from the same file.
        messages.setDefaults(fallbackCfg);
        messages.options().copyDefaults(true);
    }

    /**
     * Reads the file as UTF-8 whatever the platform charset is; if opening it fails, as with an
     * absent file, it falls back to Bukkit's own file loader.
     */
    private static YamlConfiguration loadUtf8(File file) {
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(file),
                StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (Exception ex) {
            return YamlConfiguration.loadConfiguration(file);
        }
    }

    private static void saveIfMissing(String name) {
        if (plugin == null) {
            return;
        }
        // Only resources packed in the jar are copied, and an existing file is never overwritten,
        // so edits to it are kept.
        if (plugin.getResource(name) == null) {
            return;
        }
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
    }

    public static void send(CommandSender to, String path, Object... replacements) {
        String msg = get(path, replacements);
        // An empty or missing message sends nothing, so setting a text to empty silences it.
        if (msg.isEmpty()) {
            return;
        }
        if (msg.contains("\n")) {
            // Each newline-separated line goes out as its own chat message, and blank lines are
            // dropped.
            for (String line : msg.split("\\n")) {
                if (!line.isEmpty()) {
                    to.sendMessage(line);
                }
            }
        } else {
            to.sendMessage(msg);
        }
    }

    public static List<String> getList(String path, Object... replacements) {
        if (messages == null) {
            return List.of();
        }
        List<String> raw = messages.getStringList(path);
        // When the active file gives no entries at the path, the list from messages.yml is used if
        // it has any.
        if (raw.isEmpty() && messages.getDefaults() != null) {
            List<String> def = messages.getDefaults().getStringList(path);
            if (!def.isEmpty()) {
                raw = def;
            }
        }
        List<String> out = new ArrayList<>(raw.size());
        for (String s : raw) {
            out.add(apply(s, replacements));
        }
        return out;
    }

    public static String get(String path, Object... replacements) {
        if (messages == null) {
            return "";
        }
        String raw = messages.getString(path);
        if (raw == null) {
            raw = "";
        }
        return apply(raw, replacements);
    }

    private static String apply(String raw, Object... replacements) {

        // Prefix placeholders are replaced before the caller's pairs, so a prefix may hold
        // placeholders that the pairs then fill.
        String prefix = messages.getString("prefix");
        if (prefix == null) {
            prefix = "";
        }

        String auctionPrefix = messages.getString("auction_prefix");
        if (auctionPrefix == null) {
            auctionPrefix = "";
        }

        String msg = raw
                .replace("%prefix%", prefix)
                .replace("%auction_prefix%", auctionPrefix);

        // Apply key-value replacements: (key1, value1, key2, value2)
        if (replacements != null && replacements.length >= 2) {
            // Replacements come as key, value pairs: get("path", "amount", 5) turns %amount% into
            // 5. A trailing key with no value is ignored, and String.valueOf turns a null value
            // into the text null.
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                String key = String.valueOf(replacements[i]);
                String val = String.valueOf(replacements[i + 1]);
                msg = msg.replace("%" + key + "%", val);
            }
        }

        return color(msg);
    }

    /**
     * Returns an empty string for null; after the replacements below, ampersand codes become
     * Bukkit color codes.
     */
    public static String color(String s) {
        if (s == null) {
            return "";
        }
        // Fix possible incorrect charset usage (e.g. file saved as ISO-8859-1 but read as UTF-8)
        String cleaned = s
                .replace("\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a7", "&")
                .replace("\u00c3\u201a\u00c2\u00a7", "&")
                .replace("\u00c2\u00a7", "&")
                .replace("\u00a7", "&")
                .replace("\u00c3\u201a\u00c2", "")
                .replaceAll("\u00c2(?=[\u0080-\u00bf])", "");
        // The longer sequences are replaced first because each shorter pattern is contained in
        // them; reordering would leave fragments behind. A lone capital A circumflex is dropped
        // only before a character from U+0080 to U+00BF, as charset damage leaves it, so the letter
        // itself stays.
        return ChatColor.translateAlternateColorCodes('&', cleaned);
    }

    public static boolean bool(String configPath, boolean def) {
        if (plugin == null) {
            return def;
        }
        return plugin.getConfig().getBoolean(configPath, def);
    }

    public static int integer(String configPath, int def) {
        if (plugin == null) {
            return def;
        }
        return plugin.getConfig().getInt(configPath, def);
    }

    /**
     * An index outside 0 to size - 1 is logged and def is used; 60 for a 54-slot inventory gives
     * def.
     */
    public static int slot(String configPath, int def, int size) {
        int slot = integer(configPath, def);
        if (slot < 0 || slot >= size) {
            if (plugin != null) {
                plugin.getLogger().warning("[TradePost] Invalid GUI slot at " + configPath + ": " + slot + " (using " + def + ")");
            }
            return def;
        }
        return slot;
    }

    public static Material mat(String configPath, Material def) {
        if (plugin == null) {
            return def;
        }
        String raw = plugin.getConfig().getString(configPath);
        if (raw == null || raw.isBlank()) {
            return def;
        }
        // Names are matched case-insensitively after trimming; an unknown name is logged and def
        // is used.
        Material m = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
        if (m == null) {
            plugin.getLogger().warning("[TradePost] Invalid GUI material at " + configPath + ": " + raw + " (using " + def.name() + ")");
            return def;
        }
        return m;
    }
}
