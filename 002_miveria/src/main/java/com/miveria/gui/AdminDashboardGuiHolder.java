/*
 * Marks an inventory as the admin dashboard and records which tab and tab page it shows, so a
 * click handler can read that state back from the inventory's holder. The holder has to exist
 * before the inventory is created with it, and setInventory links the two afterwards.
 */
package com.miveria.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the admin dashboard.
 * Holds the active tab and the current tab page.
 */
public class AdminDashboardGuiHolder implements InventoryHolder {

    /**
     * Stays null until setInventory is called, because the inventory is built after the holder
     * that owns it.
     */
    private Inventory inventory;
    private final AdminTab activeTab;
    private final int tabPage;

    public AdminDashboardGuiHolder(AdminTab activeTab) {
        // The one-argument form opens on the first tab page, page 0.
        this(activeTab, 0);
    }

    public AdminDashboardGuiHolder(AdminTab activeTab, int tabPage) {
        this.activeTab = activeTab;
        this.tabPage = tabPage;
    }

    public AdminTab getActiveTab() { return activeTab; }
    public int getTabPage()        { return tabPage; }

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
