// Stand-in server host, written for this project: not a real game server.
package standin.host;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** A player typed at the console; the UUID follows from the name, as on an offline-mode server. */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Inv inventory;
    private final Inv enderChest = new Inv(null, 27, "Ender Chest");
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private boolean online;
    private boolean op;
    private InventoryView view;
    ItemStack cursor;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The player inventory has only the 36 storage slots here, while Bukkit's also holds the
        // armor and off-hand slots, 41 in all.
        this.inventory = new Inv(null, 36, name + "'s inventory");
    }

    void setOnline(boolean online) { this.online = online; }
    void setOp(boolean op) { this.op = op; }
    void setPermission(String node, boolean value) { permissions.put(node, value); }
    InventoryView openView() { return view; }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOnline() { return online; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    /**
     * Does nothing here; a Bukkit server resends the inventory to the client.
     */
    @Override public void updateInventory() {}
    @Override public Location getLocation() { return new Location(); }

    @Override
    public World getWorld() {
        // Dropping an item here only prints it and spawns nothing, while Bukkit's
        // dropItemNaturally spawns an item entity in the world.
        return (location, item) -> server.print("[" + name + "] (dropped at feet) " + item);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    /** A node set for the player wins; then plugin.yml's default; an undeclared node is op-only. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        String def = server.permissionDefault(node);
        if (def == null) return op;
        return switch (def.toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<String> nodes = new LinkedHashSet<>(server.declaredPermissions());
        nodes.addAll(permissions.keySet());
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        for (String node : nodes) if (hasPermission(node)) out.add(new PermissionAttachmentInfo(node));
        return out;
    }

    /** With no screen open, the player's own crafting view. */
    @Override
    public InventoryView getOpenInventory() {
        return view != null ? view : new InventoryView(new Inv(null, 5, "Crafting"), inventory, this, "Crafting");
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top, inventory, this, top instanceof Inv i ? i.getTitle() : "");
        return view;
    }

    /** The cursor goes back to the inventory, then InventoryCloseEvent fires. */
    @Override
    public void closeInventory() {
        if (view == null) return;
        InventoryView old = view;
        view = null;
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(it -> getWorld().dropItemNaturally(getLocation(), it));
            cursor = null;
        }
        server.fireClose(old);
    }
}
