// Stand-in server host, written for this project: not a real game server.
package standin.host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import me.clip.placeholderapi.PlaceholderAPI;
import net.luckperms.api.LuckPermsProvider;

/**
 * The server: loads plug-ins from their jar (plugin.yml, data folder plugins/<name>/, own class
 * loader), keeps players, fires events to @EventHandler methods, and runs scheduled tasks as ticks
 * pass. Everything it prints is also kept for tests.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File root;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "async");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    private record Task(Runnable run, long[] due, long period, boolean async) {}

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        PlaceholderAPI.unregisterAll();
        LuckPermsProvider.clearPrefixes();
        // Both names count as enabled plug-ins from the start, though no jar is loaded for them.
        for (String name : List.of("PlaceholderAPI", "LuckPerms")) plugins.put(name, () -> name);
        try {
            if (userCache().isFile()) Files.readAllLines(userCache().toPath()).forEach(n -> players.put(n.toLowerCase(), new StandInPlayer(this, n)));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Names of every player who ever joined, so their names are known after a restart. */
    private File userCache() { return new File(root, "usercache.txt"); }

    public synchronized void print(String line) {
        out.println(line);
        output.add(line);
    }

    /** Every line printed so far. */
    public List<String> output() { return new ArrayList<>(output); }

    // ------------------------------------------------------------------ loading

    /** Loads the plug-in jar (or classes folder) and enables it. */
    public JavaPlugin load(File source) throws Exception {
        Map<String, Object> spec;
        try (InputStream in = resource(source, "plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml in " + source);
            spec = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(spec);
        description.getPermissions().forEach((node, p) -> permissionDefaults.put(node, String.valueOf(p.getOrDefault("default", "op"))));
        ClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        File dataFolder = new File(root, "plugins/" + description.getName());
        plugin.init(this, description, dataFolder, source, logger(description.getName()));
        print("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
        plugins.put(description.getName(), plugin);
        loaded.add(plugin);
        // onLoad is never called, and an exception from onEnable propagates out of load; Bukkit
        // calls onLoad before enabling and logs an exception thrown from onEnable.
        plugin.onEnable();
        return plugin;
    }

    /** A file of a plug-in's jar or classes folder, or null. */
    public static InputStream resource(File source, String name) {
        try {
            if (source.isDirectory()) {
                File f = new File(source, name);
                return f.isFile() ? Files.newInputStream(f.toPath()) : null;
            }
            URLConnection c = new URL("jar:" + source.toURI() + "!/" + name).openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getLogger("standin." + name + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    /** Closes open screens, disables the plug-ins and waits for their async work. */
    public void stop() {
        if (async.isShutdown()) return;
        for (StandInPlayer p : players.values()) p.closeInventory();
        // Plug-ins are disabled here in the order they were loaded; Bukkit disables them in
        // reverse order.
        for (JavaPlugin p : loaded) {
            print("[INFO] Disabling " + p.getName());
            // An exception from onDisable is not caught here, so it ends stop and the later
            // plug-ins are never disabled; Bukkit logs such an exception and carries on.
            p.onDisable();
            plugins.remove(p.getName());
        }
        loaded.clear();
        handlers.clear();
        tasks.clear();
        drainAsync();
        async.shutdown();
    }

    String permissionDefault(String node) { return permissionDefaults.get(node); }
    Set<String> declaredPermissions() { return permissionDefaults.keySet(); }

    // ------------------------------------------------------------------ players

    public StandInPlayer player(String name) { return players.get(name.toLowerCase()); }

    StandInPlayer join(String name) {
        StandInPlayer p = players.computeIfAbsent(name.toLowerCase(), k -> {
            try {
                Files.writeString(userCache().toPath(), name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            return new StandInPlayer(this, name);
        });
        p.setOnline(true);
        return p;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return null; }
            @Override public Player getPlayer() { return null; }
        };
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    /**
     * Any size is accepted here; Bukkit rejects a custom inventory whose size is not a multiple of
     * 9.
     */
    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inv(holder, size, title); }

    // ------------------------------------------------------------------ plug-ins and events

    @Override public PluginManager getPluginManager() { return this; }
    @Override public boolean isPluginEnabled(String name) { return plugins.containsKey(name); }
    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, and EventHandler priority and ignoreCancelled are
        // ignored, so handlers run in registration order; Bukkit also finds non-public handler
        // methods and orders calls by priority.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Object[]{listener, m});
            }
        }
    }

    /** Calls every handler whose parameter type the event is. */
    public <E extends Event> E fire(E event) {
        for (Object[] h : handlers) {
            Method m = (Method) h[1];
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(h[0], event);
            } catch (InvocationTargetException ex) {
                print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + ": " + ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return event;
    }

    void fireClose(InventoryView view) { fire(new InventoryCloseEvent(view)); }

    /** Fires the event on the async thread and waits for it. */
    public <E extends Event> E fireAsync(E event) {
        try {
            return async.submit(() -> fire(event)).get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The command with this name or alias, or null. */
    public PluginCommand command(String label) {
        for (JavaPlugin p : loaded) {
            for (String name : p.getDescription().getCommands().keySet()) {
                PluginCommand c = p.getCommand(name);
                if (name.equalsIgnoreCase(label) || c.getAliases().stream().anyMatch(label::equalsIgnoreCase)) return c;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ scheduler

    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public void runTask(Plugin plugin, Runnable task) { tasks.add(new Task(task, new long[]{tick + 1}, 0, false)); }
    /**
     * All async tasks share one thread here, so they run one at a time in the order they were
     * handed over; Bukkit runs them on a pool where they may overlap.
     */
    @Override public void runTaskAsynchronously(Plugin plugin, Runnable task) { async.submit(guard(task)); }

    @Override
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period is raised to 1 here, so the task repeats every tick; Bukkit runs a
        // task with a negative period only once.
        tasks.add(new Task(task, new long[]{tick + Math.max(1, delay)}, Math.max(1, period), false));
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, new long[]{tick + Math.max(1, delay)}, Math.max(1, period), true));
    }

    /** One tick: due main-thread tasks run here, due async ones on the async thread, waited for. */
    public void tick() {
        tick++;
        for (Task t : tasks) {
            if (t.due()[0] > tick) continue;
            if (t.period() > 0) t.due()[0] += t.period(); else tasks.remove(t);
            if (t.async()) async.submit(guard(t.run())); else guard(t.run()).run();
        }
        drainAsync();
    }

    /** Waits until the async thread has finished what was handed to it. */
    public void drainAsync() {
        try {
            async.submit(() -> {}).get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Runnable guard(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                print("[SEVERE] Task failed: " + t);
            }
        };
    }
}
