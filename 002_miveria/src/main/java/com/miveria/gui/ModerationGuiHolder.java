/*
 * Remembers which auction an admin panel was opened for, the seller's UUID and name, and the page
 * to go back to, all fixed at construction. The inventory itself is attached afterwards through
 * setInventory.
 */
package com.miveria.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ModerationGuiHolder implements InventoryHolder {

    /**
     * Null until setInventory is called, because the inventory is created with this holder already
     * passed in.
     */
    private Inventory inventory;
    private final int auctionId;
    private final UUID sellerUuid;
    private final String sellerName;
    private final int returnPage;

    public ModerationGuiHolder(int auctionId, UUID sellerUuid, String sellerName, int returnPage) {
        this.auctionId = auctionId;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.returnPage = returnPage;
    }

    public int getAuctionId() {
        return auctionId;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public int getReturnPage() {
        return returnPage;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
