// Stand-in server host, written for this project: not a real game server.
package standin.host;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Item meta: a display name and lore, and for shulker boxes a 27-slot block state. */
public final class Items {
    private Items() {}

    public static ItemMeta newMeta(Material type) {
        // Only materials whose names end in SHULKER_BOX get block-state meta here, and every other
        // material gets plain Meta, whereas Bukkit's item factory gives many materials their own
        // meta types.
        return type.name().endsWith("SHULKER_BOX") ? new ShulkerMeta() : new Meta();
    }

    public static class Meta implements ItemMeta, Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        private String name;
        private ArrayList<String> lore;

        @Override public boolean hasDisplayName() { return name != null; }
        @Override public String getDisplayName() { return name == null ? "" : name; }
        @Override public void setDisplayName(String name) { this.name = name; }
        @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

        public boolean isEmpty() { return name == null && !hasLore(); }

        public Meta copy() {
            try {
                Meta c = (Meta) super.clone();
                c.lore = lore == null ? null : new ArrayList<>(lore);
                return c;
            } catch (CloneNotSupportedException ex) {
                throw new AssertionError(ex);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && Objects.equals(((Meta) o).name, name)
                    && Objects.equals(((Meta) o).getLore(), getLore());
        }

        @Override public int hashCode() { return Objects.hash(name, lore); }

        @Override
        public String toString() {
            return ((name == null ? "" : "name=\"" + name + "\" ") + (hasLore() ? "lore=" + lore : "")).trim();
        }
    }

    public static class ShulkerMeta extends Meta implements BlockStateMeta {
        private static final long serialVersionUID = 1L;
        private ShulkerState state = new ShulkerState();

        @Override public BlockState getBlockState() { return state.copy(); }
        /**
         * The cast means only this stub's ShulkerState is accepted, so any other BlockState fails
         * with a ClassCastException and null with a NullPointerException, where Bukkit checks the
         * argument itself.
         */
        @Override public void setBlockState(BlockState s) { state = ((ShulkerState) s).copy(); }
        @Override public boolean isEmpty() { return super.isEmpty() && state.isEmpty(); }

        @Override
        public Meta copy() {
            ShulkerMeta c = (ShulkerMeta) super.copy();
            c.state = state.copy();
            return c;
        }

        @Override public boolean equals(Object o) { return super.equals(o) && ((ShulkerMeta) o).state.equals(state); }
        @Override public int hashCode() { return 31 * super.hashCode() + state.hashCode(); }
        @Override public String toString() { return (super.toString() + (state.isEmpty() ? "" : " holds=" + state)).trim(); }
    }

    public static class ShulkerState implements ShulkerBox, Serializable {
        private static final long serialVersionUID = 1L;
        private final ItemStack[] contents = new ItemStack[27];

        /** Writes through to this state's contents. */
        @Override public Inventory getInventory() { return new Inv(null, "Shulker Box", contents); }

        ShulkerState copy() {
            ShulkerState c = new ShulkerState();
            for (int i = 0; i < contents.length; i++) c.contents[i] = contents[i] == null ? null : contents[i].clone();
            return c;
        }

        boolean isEmpty() { return Arrays.stream(contents).allMatch(Objects::isNull); }
        @Override public boolean equals(Object o) { return o instanceof ShulkerState s && Arrays.equals(s.contents, contents); }
        @Override public int hashCode() { return Arrays.hashCode(contents); }
        @Override public String toString() { return Arrays.stream(contents).filter(Objects::nonNull).toList().toString(); }
    }
}
