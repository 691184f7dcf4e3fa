// Stand-in server host, written for this project: not a real game server.
package standin.host;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Every inventory: chest screens, a player's own (slots 0-8 the hotbar, the held one the main
 * hand), ender chests and shulker contents. setItem stores a copy; getItem gives the stored stack.
 */
public class Inv implements PlayerInventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;
    private int held;

    public Inv(InventoryHolder holder, int size, String title) { this(holder, title, new ItemStack[size]); }

    Inv(InventoryHolder holder, String title, ItemStack[] items) {
        this.holder = holder;
        this.title = title;
        this.items = items;
    }

    public String getTitle() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }

    @Override
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public void setContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack s = stacks[n];
            if (s == null || s.getType().isAir()) continue;
            int remaining = s.getAmount();
            int max = s.getType().getMaxStackSize();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                if (items[i] == null || !items[i].isSimilar(s) || items[i].getAmount() >= max) continue;
                int move = Math.min(remaining, max - items[i].getAmount());
                items[i].setAmount(items[i].getAmount() + move);
                remaining -= move;
            }
            for (int i = 0; i < items.length && remaining > 0; i++) {
                if (items[i] != null) continue;
                int move = Math.min(remaining, max);
                items[i] = s.clone();
                items[i].setAmount(move);
                remaining -= move;
            }
            if (remaining > 0) {
                ItemStack rest = s.clone();
                rest.setAmount(remaining);
                left.put(n, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack getItemInMainHand() { return items[held] == null ? new ItemStack(Material.AIR) : items[held]; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public int getHeldItemSlot() { return held; }
    /**
     * No range check here; Bukkit rejects a held slot outside 0-8 with an
     * IllegalArgumentException.
     */
    @Override public void setHeldItemSlot(int slot) { held = slot; }
}
