// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** Meta of an item that places a block with contents, such as a shulker box. */
public interface BlockStateMeta extends ItemMeta {
    /** A copy of the state. */
    BlockState getBlockState();
    void setBlockState(BlockState state);
}
