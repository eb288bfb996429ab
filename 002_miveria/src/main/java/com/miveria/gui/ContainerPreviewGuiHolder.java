/*
 * Holds the page a player returns to when leaving the container preview, with the inventory
 * attached after Bukkit creates it.
 */
package com.miveria.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the container preview GUI.
 * Stores the page to return to.
 */
public class ContainerPreviewGuiHolder implements InventoryHolder {

    /**
     * Not final, because the inventory is built with this holder and only then set back through
     * setInventory.
     */
    private Inventory inventory;
    private final int returnPage;

    public ContainerPreviewGuiHolder(int returnPage) {
        this.returnPage = returnPage;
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
