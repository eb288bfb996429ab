/*
 * Inventory holder for the quantity picker: it records the auction id and the quantity available
 * when the picker opened. QuantitySelectorGui.open builds it, passes it to createInventory, then
 * stores the resulting inventory back here.
 */
package com.miveria.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class QuantitySelectorGuiHolder implements InventoryHolder {
    private Inventory inventory;
    private final int auctionId;
    private final int maxQuantity;

    public QuantitySelectorGuiHolder(int auctionId, int maxQuantity) {
        this.auctionId = auctionId;
        this.maxQuantity = maxQuantity;
    }

    public int getAuctionId() { return auctionId; }
    public int getMaxQuantity() { return maxQuantity; }

    @Override public Inventory getInventory() { return inventory; }
    /**
     * Set after Bukkit.createInventory because the holder has to exist first; until then
     * getInventory returns null.
     */
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
