package com.miveria.model;

import org.bukkit.inventory.ItemStack;

/**
 * The item of an expired listing, recorded so an admin can return it later.
 */
public class ExpiredItem {

    /**
     * id is this record's own key, used to mark it returned; auctionId is the listing it came
     * from.
     */
    private final int id;
    private final int auctionId;
    private final ItemStack item;
    private final String itemName;

    public ExpiredItem(int id, int auctionId, ItemStack item, String itemName) {
        this.id = id;
        this.auctionId = auctionId;
        this.item = item;
        this.itemName = itemName;
    }

    public int getId() { return id; }
    public int getAuctionId() { return auctionId; }
    public ItemStack getItem() { return item; }
    public String getItemName() { return itemName; }
}
