/*
 * Ties a buy-confirmation inventory to the auction id, return page and requested quantity it was
 * opened with, where a quantity of 0 stands for the whole listing. The inventory is set after
 * construction because the inventory is created with this holder as its owner.
 */
package com.miveria.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class BuyConfirmationGuiHolder implements InventoryHolder {
    private Inventory inventory;
    private final int auctionId;
    private final int returnPage;
    private final int quantity;

    public BuyConfirmationGuiHolder(int auctionId, int returnPage, int quantity) {
        this.auctionId = auctionId;
        this.returnPage = returnPage;
        this.quantity = quantity;
    }

    public int getAuctionId() {
        return auctionId;
    }

    public int getReturnPage() {
        return returnPage;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
