package com.miveria.gui;

import com.miveria.model.MailboxItem;

import java.util.Collections;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Custom InventoryHolder that stores the mailbox page index, the total item
 * count and the pre-fetched items for the current page. The page items are
 * loaded async in open(), then passed here for the render.
 */
public class MailboxGuiHolder implements InventoryHolder {

    /**
     * Set after construction because Bukkit.createInventory needs the holder first.
     */
    private Inventory inventory;
    private final int page;
    private final int totalItems;
    /**
     * The page items are kept so click handlers act on exactly the items shown, not a re-query.
     */
    private final List<MailboxItem> pageItems;

    /**
     * Page-only form for callers without fetched data: zero total items and an empty immutable
     * list.
     */
    public MailboxGuiHolder(int page) {
        this(page, 0, Collections.emptyList());
    }

    public MailboxGuiHolder(int page, int totalItems, List<MailboxItem> pageItems) {
        this.page = page;
        this.totalItems = totalItems;
        this.pageItems = pageItems;
    }

    public int getPage() { return page; }

    public int getTotalItems() { return totalItems; }

    public List<MailboxItem> getPageItems() { return pageItems; }

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
