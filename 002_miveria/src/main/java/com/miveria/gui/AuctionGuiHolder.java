package com.miveria.gui;

import com.miveria.model.Auction;

import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the main auction browser. Keeps the page shown and the filtered, sorted
 * list it was drawn from, so a click resolves against the same order.
 */
public class AuctionGuiHolder implements InventoryHolder {

    private Inventory inventory;
    /**
     * Final: another page means a new holder and inventory.
     */
    private final int page;
    /**
     * Null until the GUI stores the list; the click handler then rebuilds it.
     */
    private List<Auction> cachedAuctions;

    public AuctionGuiHolder(int page) {
        this.page = page;
    }

    public int getPage() { return page; }

    public List<Auction> getCachedAuctions() { return cachedAuctions; }

    /**
     * The click handler maps a slot to an auction through this list, so a click hits the auction
     * that was drawn even if listings changed since.
     */
    public void setCachedAuctions(List<Auction> cachedAuctions) { this.cachedAuctions = cachedAuctions; }

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
