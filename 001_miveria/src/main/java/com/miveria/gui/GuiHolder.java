/*
 * Serves as the InventoryHolder of every auction menu and carries the state a click needs: menu
 * type, page, search text, target listing id, category and filter. All of it is fixed at
 * construction except the inventory. The inventory is created with the holder as its owner, so it
 * is attached afterwards through setInventory.
 */
package com.miveria.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class GuiHolder implements InventoryHolder {
    public enum Type {
        BROWSE, CONFIRM, BID_CONFIRM, LISTINGS, COLLECT
    }

    private final Type type;
    private final int page;
    private final String search;
    private final UUID listingId;
    private final ItemCategory category;
    private final ListingFilter listingFilter;
    private Inventory inventory;

    /**
     * Shorter form for the menus that use no category or filter; both default to ALL.
     */
    public GuiHolder(Type type, int page, String search, UUID listingId) {
        this(type, page, search, listingId, ItemCategory.ALL, ListingFilter.ALL);
    }

    public GuiHolder(Type type, int page, String search, UUID listingId,
                     ItemCategory category, ListingFilter listingFilter) {
        this.type = type;
        this.page = page;
        this.search = search;
        this.listingId = listingId;
        // Nulls become ALL, so category() and listingFilter() never return null.
        this.category = category == null ? ItemCategory.ALL : category;
        this.listingFilter = listingFilter == null ? ListingFilter.ALL : listingFilter;
    }

    public Type type() {
        return type;
    }

    public int page() {
        return page;
    }

    public String search() {
        return search;
    }

    public UUID listingId() {
        return listingId;
    }

    public ItemCategory category() {
        return category;
    }

    public ListingFilter listingFilter() {
        return listingFilter;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Returns whatever setInventory stored, and stays null if setInventory was never called.
     */
    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
