package com.miveria.util;

import com.miveria.model.AuctionCategory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Utility class for categorizing ItemStacks into auction categories.
 * Delegates to {@link MaterialCategorizer} for material-based lookups,
 * maintaining a simple ItemStack convenience API.
 */
public final class CategoryUtil {

    /**
     * Private constructor blocks instantiation of this static helper.
     */
    private CategoryUtil() {
        // Utility class — no instances
    }

    /**
     * Determines the auction category for the given item stack
     * based on its material type.
     *
     * @param item The item to categorize (may be null)
     * @return The matching AuctionCategory
     */
    public static AuctionCategory categorize(ItemStack item) {
        // Null and AIR stacks go to MISC before the categorizer sees them, so it never gets a null
        // or air type.
        if (item == null || item.getType() == Material.AIR) {
            return AuctionCategory.MISC;
        }

        return MaterialCategorizer.categorize(item.getType());
    }
}
