// Stand-in for the Paper API's org.bukkit.block.Container: a block with an inventory (shulker box, chest, ...).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {

    /** The state's inventory; changes are kept once the state is set back on the meta. */
    @Override
    Inventory getInventory();
}
