package com.miveria.gui;

import com.miveria.config.Messages;
import com.miveria.model.AuctionCategory;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the category editor; holds the edited category and the page shown.
 */
public class CategoryEditorGuiHolder implements InventoryHolder {

    private Inventory inventory;
    private final AuctionCategory category;
    /**
     * Set again by the GUI after it clamps the requested page to the material count.
     */
    private int page;

    /**
     * The page passed in may be out of range; the GUI clamps it and stores the result with
     * setPage.
     */
    public CategoryEditorGuiHolder(AuctionCategory category, int page) {
        this.category = category;
        this.page = page;
    }

    /**
     * Read from the messages file on each call, so it follows a messages reload.
     */
    public static Component getTitle() {
        return Messages.comp("cat-editor-title");
    }

    public AuctionCategory getCategory() { return category; }

    public int getPage() { return page; }

    /**
     * Called by the GUI with the clamped page after it counts the materials.
     */
    public void setPage(int page) { this.page = page; }

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
