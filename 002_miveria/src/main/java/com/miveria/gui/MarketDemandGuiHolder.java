/*
 * Records which demand overview page an inventory shows, fixed at construction and read back
 * through getPage; the inventory is attached afterwards through setInventory and is null until
 * then.
 */
package com.miveria.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the market demand overview; holds the page shown.
 */
public class MarketDemandGuiHolder implements InventoryHolder {

    private Inventory inventory;
    private final int page;

    public MarketDemandGuiHolder(int page) {
        this.page = page;
    }

    public int getPage() { return page; }

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
