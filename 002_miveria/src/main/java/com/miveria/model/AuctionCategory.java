/*
 * Fixed set of item categories, each pairing a label for display with a Material used as its icon.
 * Auction starts with MISC.
 */
package com.miveria.model;

import org.bukkit.Material;

/**
 * Item categories for auction organisation.
 */
public enum AuctionCategory {

    /**
     * values() returns the constants in declaration order, so any list built from it shows the
     * categories in this order.
     */
    BLOCKS("Blocks", Material.GRASS_BLOCK),
    TOOLS("Tools", Material.DIAMOND_PICKAXE),
    WEAPONS("Weapons", Material.DIAMOND_SWORD),
    ARMOR("Armor", Material.DIAMOND_CHESTPLATE),
    FOOD("Food", Material.BREAD),
    POTIONS("Potions", Material.POTION),
    REDSTONE("Redstone", Material.REDSTONE),
    DECORATION("Decoration", Material.PAINTING),
    MOB_DROPS("Mob Drops", Material.ROTTEN_FLESH),
    MISC("Miscellaneous", Material.COMPASS);

    private final String displayName;
    private final Material icon;

    AuctionCategory(String displayName, Material icon) {
        this.displayName = displayName;
        this.icon = icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getIcon() {
        return icon;
    }
}
