// Stand-in for the Paper API's org.bukkit.World (only the members the plugin calls).
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    /** Drops a copy of the stack at the location, as an item entity. */
    Item dropItemNaturally(Location location, ItemStack item);
}
