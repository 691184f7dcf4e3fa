// Stand-in server host, written for this project: not a real game server.
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.block.ShulkerBox;

import me.clip.placeholderapi.PlaceholderAPI;
import net.luckperms.api.LuckPermsProvider;

/**
 * The console: one verb a line acts on the server as players and admins would, and each line lets
 * one tick pass. Run as java -jar server.jar <plugin jar> from the server folder.
 */
public class Console {
    private static final String VERBS = "join, quit, give, hold, click, drag, close, show, prefix, papi, wait, stop, console /cmd, <player> /cmd|tab /cmd|say";
    private static final Pattern HOLDS = Pattern.compile("(.+?)(?:x(\\d+))?", Pattern.CASE_INSENSITIVE);
    private final StandInServer server;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { server().print("[Console] " + ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public Console(StandInServer server) { this.server = server; }

    private StandInServer server() { return server; }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar server.jar <plugin jar>   (run it in the server folder)");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]));
        server.print("Stand-in server ready; verbs: " + VERBS);
        Console c = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!c.run(line)) return;
        }
        server.stop();
    }

    /** Runs one line, then lets a tick pass; false once the server has stopped. */
    public boolean run(String line) {
        String text = line.stripLeading();
        if (text.isBlank() || text.startsWith("#")) return true;
        String[] w = text.trim().split("\\s+");
        try {
            switch (w[0].toLowerCase()) {
                case "join" -> join(w);
                case "quit" -> {
                    StandInPlayer p = online(arg(w, 1));
                    p.closeInventory();
                    p.setOnline(false);
                    server.print(p.getName() + " left the game.");
                }
                case "give" -> give(w);
                case "hold" -> online(arg(w, 1)).getInventory().setHeldItemSlot(number(arg(w, 2), 0, 8));
                case "click" -> click(online(arg(w, 1)), number(arg(w, 2), 0, Integer.MAX_VALUE),
                        w.length > 3 ? clickType(w[3]) : ClickType.LEFT);
                case "drag" -> drag(online(arg(w, 1)), Arrays.copyOfRange(w, 2, w.length));
                case "close" -> online(arg(w, 1)).closeInventory();
                case "show" -> show(online(arg(w, 1)));
                case "prefix" -> {
                    StandInPlayer p = known(arg(w, 1));
                    LuckPermsProvider.setPrefix(p.getUniqueId(), rest(text, 2));
                    server.print("Prefix of " + p.getName() + " set to " + rest(text, 2));
                }
                case "papi" -> server.print("[papi] " + PlaceholderAPI.setPlaceholders(known(arg(w, 1)), rest(text, 2)));
                case "wait" -> {
                    int ticks = number(arg(w, 1), 0, Integer.MAX_VALUE);
                    for (int i = 1; i < ticks; i++) server.tick();
                }
                case "stop" -> {
                    server.stop();
                    server.print("Server stopped.");
                    return false;
                }
                case "console" -> command(console, rest(text, 1));
                default -> {
                    if (server.player(w[0]) == null) throw new IllegalArgumentException("Unknown verb or player: " + w[0] + " (verbs: " + VERBS + ")");
                    player(online(w[0]), w, text);
                }
            }
        } catch (IllegalArgumentException ex) {
            server.print("! " + ex.getMessage());
        }
        // tick() runs once for each console line, and wait adds ticks minus one more beforehand,
        // so "wait 20" makes twenty ticks in all and "wait 0" still makes one; a Bukkit server
        // ticks about twenty times a second on its own, whatever is typed.
        server.tick();
        return true;
    }

    private void player(StandInPlayer p, String[] w, String text) {
        String what = arg(w, 1);
        if (what.startsWith("/")) command(p, rest(text, 1));
        else if (what.equalsIgnoreCase("tab")) tab(p, text.substring(w[0].length()).stripLeading().substring(what.length()).stripLeading());
        else if (what.equalsIgnoreCase("say")) {
            String message = rest(text, 2);
            // The line is printed as typed, in a fixed <name> shape; on a Bukkit server, chat
            // handlers can also change the message and its format, and this event carries neither.
            if (!server.fireAsync(new AsyncPlayerChatEvent(p, message)).isCancelled()) server.print("<" + p.getName() + "> " + message);
        } else throw new IllegalArgumentException("Unknown verb: " + w[0] + " " + what + " (verbs: " + VERBS + ")");
    }

    private void join(String[] w) {
        String name = arg(w, 1);
        if (server.player(name) != null && server.player(name).isOnline()) throw new IllegalArgumentException(name + " is already online");
        StandInPlayer p = server.join(name);
        for (int i = 2; i < w.length; i++) {
            if (w[i].equalsIgnoreCase("op")) p.setOp(true);
            else if (w[i].startsWith("-")) p.setPermission(w[i].substring(1), false);
            else p.setPermission(w[i], true);
        }
        server.print(p.getName() + " joined the game.");
        server.fire(new PlayerJoinEvent(p));
    }

    private void command(CommandSender sender, String typed) {
        if (!typed.startsWith("/")) throw new IllegalArgumentException("Commands start with /");
        String[] parts = typed.substring(1).trim().split("\\s+");
        PluginCommand cmd = server.command(parts[0]);
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            // An exception thrown by an executor is only printed here; a Bukkit server also tells
            // the sender that an internal error occurred while running the command.
            server.print("[SEVERE] Unhandled exception executing /" + parts[0] + ": " + ex);
        }
    }

    /** Completes the last word; a trailing space starts a new, empty one. */
    private void tab(StandInPlayer p, String typed) {
        if (!typed.startsWith("/")) throw new IllegalArgumentException("Usage: <player> tab /<command> [args]");
        List<String> parts = new ArrayList<>(Arrays.asList(typed.substring(1).split(" ", -1)));
        PluginCommand cmd = server.command(parts.get(0));
        if (cmd == null || cmd.getTabCompleter() == null) throw new IllegalArgumentException("Unknown command: /" + parts.get(0));
        // A bare command name with no space still reaches the command's tab completer, as one
        // empty argument; in that case a Bukkit server completes the command names themselves.
        String[] args = parts.size() == 1 ? new String[]{""} : parts.subList(1, parts.size()).toArray(new String[0]);
        server.print("[" + p.getName() + "] tab: " + cmd.getTabCompleter().onTabComplete(p, cmd, parts.get(0), args));
    }

    private void give(String[] w) {
        StandInPlayer p = online(arg(w, 1));
        ItemStack item = new ItemStack(material(arg(w, 2)));
        int i = 3;
        if (w.length > 3 && w[3].matches("\\d+")) item.setAmount(number(w[i++], 1, Integer.MAX_VALUE));
        ItemMeta meta = item.getItemMeta();
        String options = String.join(" ", Arrays.copyOfRange(w, i, w.length));
        Matcher m = Pattern.compile("(\\w+)=").matcher(options);
        List<int[]> keys = new ArrayList<>();
        while (m.find()) keys.add(new int[]{m.start(), m.end()});
        if (!keys.isEmpty() && keys.get(0)[0] > 0) throw new IllegalArgumentException("Expected name=, lore= or holds=, got: " + options);
        for (int k = 0; k < keys.size(); k++) {
            String key = options.substring(keys.get(k)[0], keys.get(k)[1] - 1);
            String value = options.substring(keys.get(k)[1], k + 1 < keys.size() ? keys.get(k + 1)[0] : options.length()).trim();
            switch (key.toLowerCase()) {
                case "name" -> meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', value));
                case "lore" -> meta.setLore(Arrays.stream(value.split("\\|")).map(s -> ChatColor.translateAlternateColorCodes('&', s.trim())).toList());
                case "holds" -> {
                    if (!(meta instanceof BlockStateMeta bsm)) throw new IllegalArgumentException(item.getType() + " cannot hold items");
                    ShulkerBox box = (ShulkerBox) bsm.getBlockState();
                    for (String entry : value.split(",")) {
                        Matcher h = HOLDS.matcher(entry.trim());
                        if (!h.matches()) throw new IllegalArgumentException("Bad holds entry: " + entry);
                        box.getInventory().addItem(new ItemStack(material(h.group(1)), h.group(2) == null ? 1 : Integer.parseInt(h.group(2))));
                    }
                    bsm.setBlockState(box);
                }
                default -> throw new IllegalArgumentException("Unknown option " + key + "= (name=, lore=, holds=)");
            }
        }
        item.setItemMeta(meta);
        p.getInventory().addItem(item).values().forEach(rest -> p.getWorld().dropItemNaturally(p.getLocation(), rest));
        server.print("Gave " + p.getName() + " " + ChatColor.stripColor(item.toString()));
    }

    // ------------------------------------------------------------------ clicks

    /** The inventory and slot a raw slot of the view stands for: the top first, then main inventory, then hotbar. */
    private static Object[] slot(InventoryView view, int raw) {
        int top = view.getTopInventory().getSize();
        if (raw < top) return new Object[]{view.getTopInventory(), raw};
        int r = raw - top;
        if (r < 27) return new Object[]{view.getBottomInventory(), r + 9};
        if (r < 36) return new Object[]{view.getBottomInventory(), r - 27};
        throw new IllegalArgumentException("No raw slot " + raw + " in this screen (0-" + (top + 35) + ")");
    }

    private static int raw(InventoryView view, int slot) {
        return view.getTopInventory().getSize() + (slot >= 9 ? slot - 9 : slot + 27);
    }

    private void click(StandInPlayer p, int raw, ClickType type) {
        InventoryView view = screen(p);
        Object[] at = slot(view, raw);
        Inventory inv = (Inventory) at[0];
        int slot = (int) at[1];
        ItemStack current = inv.getItem(slot);
        ItemStack cursor = p.cursor;
        InventoryAction action;
        if (type.isShiftClick()) action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (type == ClickType.LEFT || type == ClickType.CREATIVE) action = cursor == null
                ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL)
                : (current == null || current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR);
        else if (type == ClickType.RIGHT) action = cursor == null
                ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_HALF)
                : (current == null || current.isSimilar(cursor) ? InventoryAction.PLACE_ONE : InventoryAction.SWAP_WITH_CURSOR);
        else action = InventoryAction.NOTHING;
        InventoryClickEvent e = type == ClickType.CREATIVE ? new InventoryCreativeEvent(view, raw, current)
                : new InventoryClickEvent(view, raw, type, action, current);
        if (server.fire(e).isCancelled()) return;
        switch (action) {
            case PICKUP_ALL -> {
                p.cursor = current.clone();
                inv.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int half = (current.getAmount() + 1) / 2;
                p.cursor = current.clone();
                p.cursor.setAmount(half);
                current.setAmount(current.getAmount() - half);
                inv.setItem(slot, current);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int room = cursor.getMaxStackSize() - (current == null ? 0 : current.getAmount());
                int move = Math.min(room, action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount());
                ItemStack placed = cursor.clone();
                placed.setAmount((current == null ? 0 : current.getAmount()) + move);
                inv.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - move);
                if (cursor.getAmount() <= 0) p.cursor = null;
            }
            case SWAP_WITH_CURSOR -> {
                inv.setItem(slot, cursor);
                p.cursor = current.clone();
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                inv.setItem(slot, other.addItem(current.clone()).get(0));
            }
            default -> { }
        }
    }

    /** Spreads the cursor evenly over the slots; what does not divide stays on the cursor. */
    private void drag(StandInPlayer p, String[] raws) {
        InventoryView view = screen(p);
        if (p.cursor == null) throw new IllegalArgumentException(p.getName() + " holds nothing on the cursor");
        Set<Integer> slots = new LinkedHashSet<>();
        for (String r : raws) slots.add(number(r, 0, Integer.MAX_VALUE));
        if (slots.isEmpty()) throw new IllegalArgumentException("Usage: drag <player> <raw slot> ...");
        for (int raw : slots) slot(view, raw);
        if (server.fire(new InventoryDragEvent(view, slots)).isCancelled()) return;
        int each = Math.max(1, p.cursor.getAmount() / slots.size());
        for (int raw : slots) {
            if (p.cursor == null) break;
            Object[] at = slot(view, raw);
            Inventory inv = (Inventory) at[0];
            ItemStack current = inv.getItem((int) at[1]);
            if (current != null && !current.isSimilar(p.cursor)) continue;
            int have = current == null ? 0 : current.getAmount();
            int move = Math.min(Math.min(each, p.cursor.getAmount()), p.cursor.getMaxStackSize() - have);
            ItemStack placed = p.cursor.clone();
            placed.setAmount(have + move);
            inv.setItem((int) at[1], placed);
            p.cursor.setAmount(p.cursor.getAmount() - move);
            if (p.cursor.getAmount() <= 0) p.cursor = null;
        }
    }

    private void show(StandInPlayer p) {
        InventoryView view = p.openView();
        if (view == null) {
            server.print("== " + p.getName() + " has no screen open ==");
        } else {
            Inventory top = view.getTopInventory();
            server.print("== " + ChatColor.stripColor(view.getTitle()) + " (" + top.getSize() + " slots) ==");
            for (int i = 0; i < top.getSize(); i++) server.print(" [" + i + "] " + describe(top.getItem(i)));
        }
        server.print("Inventory of " + p.getName() + (view == null ? " (slot):" : " (raw slot in this screen):"));
        for (int s = 0; s < 36; s++) {
            ItemStack it = p.getInventory().getItem(s);
            if (it == null) continue;
            String where = view == null ? "slot " + s : "raw " + raw(view, s);
            server.print(" [" + where + (s == p.getInventory().getHeldItemSlot() ? ", held" : "") + "] " + describe(it));
        }
        server.print("Cursor: " + describe(p.cursor));
    }

    private static String describe(ItemStack it) { return it == null ? "-" : ChatColor.stripColor(it.toString()); }

    // ------------------------------------------------------------------ parsing

    private InventoryView screen(StandInPlayer p) {
        InventoryView view = p.openView();
        if (view == null) throw new IllegalArgumentException(p.getName() + " has no screen open");
        return view;
    }

    private StandInPlayer known(String name) {
        StandInPlayer p = server.player(name);
        if (p == null) throw new IllegalArgumentException("No such player: " + name);
        return p;
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = known(name);
        if (!p.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null || m.isAir()) throw new IllegalArgumentException("Unknown material: " + name);
        return m;
    }

    private static ClickType clickType(String name) {
        try {
            return ClickType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Unknown click: " + name + " (left, right, shift_left, shift_right, creative)");
        }
    }

    private static int number(String s, int min, int max) {
        try {
            int n = Integer.parseInt(s);
            if (n < min || n > max) throw new IllegalArgumentException("Out of range: " + s);
            return n;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Not a number: " + s);
        }
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new IllegalArgumentException("Missing argument after: " + String.join(" ", w));
        return w[i];
    }

    /** The text after the first n words. */
    private static String rest(String text, int n) {
        String[] parts = text.trim().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }
}
