/*
 * Inventory holder for the price-history chart, carrying the item key, display name, original
 * stack and range mode alongside the inventory, which is set after construction. Its three range
 * constants map to 7, 14 or 30 days and to 1, 2 or 4 days per column, the same mappings
 * PriceHistoryGui uses.
 */
package com.miveria.gui;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class PriceHistoryGuiHolder implements InventoryHolder {
    private Inventory inventory;
    private final Material material;
    private final String itemKey;
    private final String displayName;
    private final ItemStack originalItem;
    private int rangeMode;

    public static final int RANGE_7D = 0;
    public static final int RANGE_14D = 1;
    public static final int RANGE_30D = 2;

    public PriceHistoryGuiHolder(Material material, String itemKey, String displayName, ItemStack originalItem, int rangeMode) {
        this.material = material;
        this.itemKey = itemKey;
        this.displayName = displayName;
        this.originalItem = originalItem;
        this.rangeMode = rangeMode;
    }

    /**
     * This constructor uses the material's enum name as the key, for example DIAMOND. It has no
     * display name or original stack and starts on the 7-day range.
     */
    public PriceHistoryGuiHolder(Material material) { this(material, material.name(), null, null, RANGE_7D); }

    public Material getMaterial() { return material; }
    public String getItemKey() { return itemKey; }
    public String getDisplayName() { return displayName; }
    public ItemStack getOriginalItem() { return originalItem; }
    public int getRangeMode() { return rangeMode; }
    public void setRangeMode(int rangeMode) { this.rangeMode = rangeMode; }
    public int getRangeDays() {
        return switch (rangeMode) {
            case RANGE_14D -> 14;
            case RANGE_30D -> 30;
            default -> 7;
        };
    }
    /**
     * Multiplied by seven columns, this gives 7, 14 and 28 days, so the 30-day range charts only
     * its latest 28 days.
     */
    public int getDaysPerColumn() {
        return switch (rangeMode) {
            case RANGE_14D -> 2;
            case RANGE_30D -> 4;
            default -> 1;
        };
    }

    @Override public Inventory getInventory() { return inventory; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
