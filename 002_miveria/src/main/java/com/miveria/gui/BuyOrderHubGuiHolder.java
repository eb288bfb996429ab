package com.miveria.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the Buy Orders hub GUI (two tabs in one).
 *
 * Tab 1: Browse — aggregated demand per item type, with best bid and volume
 * Tab 2: My Orders — the player's own buy orders
 */
public class BuyOrderHubGuiHolder implements InventoryHolder {

    /**
     * The tab is stored in the holder so click handling can tell which view is open.
     */
    public enum Tab {
        BROWSE,
        MY_ORDERS
    }

    private final Tab activeTab;
    private final int page;
    private Inventory inventory;

    public BuyOrderHubGuiHolder(Tab activeTab, int page) {
        this.activeTab = activeTab;
        // Negative pages are clamped to 0. There is no upper bound.
        this.page = Math.max(0, page);
    }

    public Tab getActiveTab() {
        return activeTab;
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
