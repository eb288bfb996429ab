// Stand-in for the Paper API's org.bukkit.inventory.meta.PotionMeta (potions, splash and lingering potions, tipped arrows).
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {

    /** Null when the potion has no base type. */
    PotionType getBasePotionType();
}
