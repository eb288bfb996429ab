package com.miveria.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder marking the filter menu; the filter itself lives in FilterManager.
 */
public class FilterGuiHolder implements InventoryHolder {

    /**
     * Null until setInventory is called; the holder only marks which screen is open.
     */
    private Inventory inventory;

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
