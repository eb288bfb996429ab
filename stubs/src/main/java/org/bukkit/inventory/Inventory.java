// Stand-in for the Paper API's org.bukkit.inventory.Inventory (only the members the plugin and the server use).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    /** The stack in the slot (live: changing it changes the inventory), or null when the slot is empty. */
    ItemStack getItem(int index);

    /** Stores a copy; null or AIR empties the slot. */
    void setItem(int index, ItemStack item);

    /**
     * Adds the stacks, first onto similar partial stacks, then into empty slots, up to the max stack size. The
     * arguments' amounts change; what did not fit is returned by argument index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes as many similar items as each argument's amount; what was not found is returned by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** Every slot, null for empty ones. */
    ItemStack[] getContents();

    /** The slots items are put in by addItem (for a player: the 36 main slots). */
    ItemStack[] getStorageContents();

    /** The first empty storage slot, or -1. */
    int firstEmpty();

    boolean isEmpty();

    InventoryHolder getHolder();
}
