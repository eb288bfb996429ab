// Stand-in for the Paper API's org.bukkit.inventory.ItemFactory (only the members the plugin and ItemStack use).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {

    /** New empty meta of the right kind for the material; null for air. */
    ItemMeta getItemMeta(Material material);

    boolean isApplicable(ItemMeta meta, Material material);

    /** A copy of the meta in the kind the material takes, keeping what that kind can hold. */
    ItemMeta asMetaFor(ItemMeta meta, Material material);
}
