package me.cheese.tradepost.tradepost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns an item into Base64 text and back through the server's object streams, so names, lore and
 * shulker contents survive a save and a load.
 */
public final class ItemStackBase64 {

    private ItemStackBase64() {}

    /** Null when the item is null or cannot be written. */
    public static String encode(ItemStack item) {
        if (item == null) return null;
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception ex) {
            return null;
        }
    }

    /** Null when the text is empty, not Base64 or not an item. */
    public static ItemStack decode(String data) {
        if (data == null || data.isEmpty()) return null;
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return in.readObject() instanceof ItemStack item ? item : null;
        } catch (Exception ex) {
            return null;
        }
    }
}
