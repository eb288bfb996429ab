// Stand-in for the Paper API's org.bukkit.inventory.meta.BlockStateMeta: the block entity an item carries
// (a shulker box's contents, a spawner's mob).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {

    /** A copy of the state. */
    BlockState getBlockState();
}
