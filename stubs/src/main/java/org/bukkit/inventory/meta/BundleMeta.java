// Stand-in for the Paper API's org.bukkit.inventory.meta.BundleMeta: a bundle's contents.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {

    List<ItemStack> getItems();

    void setItems(List<ItemStack> items);
}
