package com.miveria.gui;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the open buy orders of one material; holds the material and the page shown.
 */
public class MarketDemandDetailGuiHolder implements InventoryHolder {

    private Inventory inventory;
    /**
     * The material whose open buy orders this screen lists.
     */
    private final Material material;
    /**
     * Final: another page opens a new inventory with a new holder.
     */
    private final int page;

    public MarketDemandDetailGuiHolder(Material material, int page) {
        this.material = material;
        this.page = page;
    }

    public Material getMaterial() { return material; }

    public int getPage() { return page; }

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
