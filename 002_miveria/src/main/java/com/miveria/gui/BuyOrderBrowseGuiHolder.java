/*
 * Carries the state of one buy-order browse inventory: the selected category, or null for the
 * category list, the material list actually shown and the current zero-based page. openInternal
 * sets the page twice, first as requested and then as clamped, and sets the material list only in
 * material mode.
 */
package com.miveria.gui;

import com.miveria.model.AuctionCategory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class BuyOrderBrowseGuiHolder implements InventoryHolder {
    private Inventory inventory;
    private final AuctionCategory category;
    /**
     * Stays null in category mode; in material mode it is the exact list the page was built from,
     * used to map clicks back to materials.
     */
    private List<Material> resolvedMaterials;
    /**
     * Holds the clamped page once material mode is built, so it is always within the resolved
     * list's page range.
     */
    private int page;

    public BuyOrderBrowseGuiHolder(AuctionCategory category) {
        this.category = category;
        this.page = 0;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public AuctionCategory getCategory() {
        return category;
    }

    public List<Material> getResolvedMaterials() {
        return resolvedMaterials;
    }

    public void setResolvedMaterials(List<Material> resolvedMaterials) {
        this.resolvedMaterials = resolvedMaterials;
    }

    public int getPage() {
        return page;
    }
    public void setPage(int page) {
        this.page = page;
    }
}
