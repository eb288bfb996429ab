package com.miveria.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * The item of an expired listing, recorded so an admin can return it later.
 */
public class ExpiredItem {

    private final int id;
    private final UUID ownerUuid;
    private final int auctionId;
    private final ItemStack item;
    private final String itemName;
    private final long expiredAt;
    private final boolean returned;

    public ExpiredItem(int id, UUID ownerUuid, int auctionId, ItemStack item, String itemName,
                       long expiredAt, boolean returned) {
        this.id = id;
        this.ownerUuid = ownerUuid;
        this.auctionId = auctionId;
        this.item = item;
        this.itemName = itemName;
        this.expiredAt = expiredAt;
        this.returned = returned;
    }

    public int getId() { return id; }
    public UUID getOwnerUuid() { return ownerUuid; }
    public int getAuctionId() { return auctionId; }
    public ItemStack getItem() { return item; }
    public String getItemName() { return itemName; }
    public long getExpiredAt() { return expiredAt; }
    public boolean isReturned() { return returned; }
}
