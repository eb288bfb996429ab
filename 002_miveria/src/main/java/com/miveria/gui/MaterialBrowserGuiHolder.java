/*
 * Tracks which material browser view an inventory shows and the context needed to act on its
 * clicks. The mode and edited category are fixed, while the browsed category, custom-items flag
 * and page can change. The picker constructor leaves the browsed category null and the flag false,
 * so isShowingCategories is true; the item constructor or setShowingCustomItems marks the item
 * views.
 */
package com.miveria.gui;

import com.miveria.model.AuctionCategory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the material browser (category picker + item view).
 */
public class MaterialBrowserGuiHolder implements InventoryHolder {

    /**
     * Selects which set buildContextSet reads: the blacklist config list, or the materials of the
     * edited category.
     */
    public enum Mode {
        CATEGORY_EDITOR,
        BLACKLIST
    }

    /**
     * Null until setInventory runs, because the inventory is created with this holder and has to
     * be attached afterwards.
     */
    private Inventory inventory;
    private final Mode mode;
    private final AuctionCategory editorCategory;
    private AuctionCategory selectedCategory;
    private boolean showingCustomItems;
    private int page;

    /** Constructor for category picker view. */
    public MaterialBrowserGuiHolder(Mode mode, AuctionCategory editorCategory, int page) {
        this.mode = mode;
        this.editorCategory = editorCategory;
        this.page = page;
    }

    /** Constructor for item view within a category. */
    public MaterialBrowserGuiHolder(Mode mode, AuctionCategory editorCategory,
            AuctionCategory selectedCategory, int page) {
        this.mode = mode;
        this.editorCategory = editorCategory;
        this.selectedCategory = selectedCategory;
        this.page = page;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public Mode getMode() {
        return mode;
    }

    public AuctionCategory getEditorCategory() {
        return editorCategory;
    }

    public AuctionCategory getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(AuctionCategory cat) {
        this.selectedCategory = cat;
    }

    public boolean isShowingCustomItems() {
        return showingCustomItems;
    }

    public void setShowingCustomItems(boolean custom) {
        this.showingCustomItems = custom;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /** True when showing the category picker grid. */
    public boolean isShowingCategories() {
        // The custom items view also has a null selectedCategory, so this flag is what tells it
        // apart from the picker.
        return selectedCategory == null && !showingCustomItems;
    }

    /**
     * @deprecated Use getSelectedCategory() or getEditorCategory() instead.
     */
    @Deprecated
    public AuctionCategory getCategory() {
        // Returns the edited category, not the browsed one.
        return editorCategory;
    }
}
