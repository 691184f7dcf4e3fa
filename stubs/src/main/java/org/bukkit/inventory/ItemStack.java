// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.host.Items;

/** A stack of one material; its meta (name, lore, shulker contents) is copied in and out. */
public class ItemStack implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private Material type;
    private int amount;
    private Items.Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta, or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? Items.newMeta(type) : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        Items.Meta m = (Items.Meta) itemMeta;
        meta = m == null || m.isEmpty() ? null : m.copy();
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.copy();
            return c;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public String toString() { return amount + "x " + type + (meta == null ? "" : " " + meta); }
}
