/*
 * Records one delivery of units against a buy order: the order and buyer it belongs to, the item
 * and count handed over, the seller, the per-unit price and when it happened. All fields are fixed
 * at construction except claimed, which is the only state that changes once the fill exists.
 */
package com.miveria.model;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Represents a fill of a buy order, held until the buyer claims it.
 */
public class BuyOrderFill {

    private final int id;
    private final int orderId;
    private final UUID buyerUuid;
    private final ItemStack item;
    private final int fillQuantity;
    private final UUID sellerUuid;
    private final String sellerName;
    /**
     * Per-unit price for this fill, kept as a BigDecimal like BuyOrder's unitPrice.
     */
    private final BigDecimal unitPrice;
    private final long filledAt;
    /**
     * The only mutable field. setClaimed changes it, and the constructor lets a fill be created
     * already claimed.
     */
    private boolean claimed;

    public BuyOrderFill(int id, int orderId, UUID buyerUuid, ItemStack item,
                        int fillQuantity, UUID sellerUuid, String sellerName,
                        BigDecimal unitPrice, long filledAt, boolean claimed) {
        this.id = id;
        this.orderId = orderId;
        this.buyerUuid = buyerUuid;
        this.item = item;
        this.fillQuantity = fillQuantity;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.unitPrice = unitPrice;
        this.filledAt = filledAt;
        this.claimed = claimed;
    }

    public int getId() { return id; }
    public int getOrderId() { return orderId; }
    public UUID getBuyerUuid() { return buyerUuid; }
    public ItemStack getItem() { return item; }
    public int getFillQuantity() { return fillQuantity; }
    public UUID getSellerUuid() { return sellerUuid; }
    public String getSellerName() { return sellerName; }
    public BigDecimal getUnitPrice() { return unitPrice; }
    public long getFilledAt() { return filledAt; }
    public boolean isClaimed() { return claimed; }
    public void setClaimed(boolean claimed) { this.claimed = claimed; }
}
