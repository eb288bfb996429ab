/*
 * Models a standing request to buy a number of units of one Material, with an NBT string carried
 * alongside, at a per-unit BigDecimal price. It also tracks the money held in escrow and how many
 * units have been delivered so far. The Builder checks prices, quantities and escrow before
 * copying its fields into a new order, while the plain setters assign values without checks.
 * Status is derived rather than stored: the filled and total quantities, the cancelled flag and
 * the expiry time together decide isFullyFilled, isFulfilled and isActive.
 */
package com.miveria.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.bukkit.Material;

/**
 * A standing buy order.
 * Buyers post what they want and max price willing to pay; sellers fill the order.
 */
public class BuyOrder {

    private int id;
    private UUID buyer;
    private String buyerName;
    private Material itemType;
    private String nbtData;
    /**
     * Null until set. getMaxPrice reads null as 0.0, and the Builder accepts null, rejecting only
     * negative values.
     */
    private BigDecimal unitPrice;
    private int totalQuantity;
    private int filledQuantity;
    private BigDecimal escrowedAmount;
    private long createdAt;
    private long expiresAt;
    private boolean cancelled;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public UUID getBuyer() { return buyer; }
    public void setBuyer(UUID buyer) { this.buyer = buyer; }

    public String getBuyerName() { return buyerName; }
    public void setBuyerName(String buyerName) { this.buyerName = buyerName; }

    public Material getItemType() { return itemType; }
    public void setItemType(Material itemType) { this.itemType = itemType; }

    public String getNbtData() { return nbtData; }
    public void setNbtData(String nbtData) { this.nbtData = nbtData; }

    /** Precise per-unit max price (currency). */
    public BigDecimal getUnitPrice() { return unitPrice; }
    /**
     * setUnitPrice stores the value unrounded, whereas setMaxPrice rounds to two places HALF_UP
     * through BigDecimal.valueOf; for example, 12.345 becomes 12.35 and 0.1 becomes 0.10.
     */
    public void setUnitPrice(BigDecimal unitPrice) { this.unitPrice = unitPrice; }

    /** Double view of {@link #getUnitPrice()}; 0 when unset. */
    public double getMaxPrice() { return unitPrice != null ? unitPrice.doubleValue() : 0.0; }
    /** Sets the unit price, rounded to scale 2 HALF_UP. */
    public void setMaxPrice(double maxPrice) { this.unitPrice = BigDecimal.valueOf(maxPrice).setScale(2, RoundingMode.HALF_UP); }

    public int getTotalQuantity() { return totalQuantity; }
    public void setTotalQuantity(int quantity) { this.totalQuantity = quantity; }

    /** Same as {@link #getTotalQuantity()}. */
    public int getQuantity() { return totalQuantity; }
    /**
     * Writes the same field as setTotalQuantity.
     */
    public void setQuantity(int quantity) { this.totalQuantity = quantity; }

    public int getFilledQuantity() { return filledQuantity; }
    public void setFilledQuantity(int filledQuantity) { this.filledQuantity = filledQuantity; }

    /** Precise escrowed amount held for this order. */
    public BigDecimal getEscrowedAmount() { return escrowedAmount; }
    public void setEscrowedAmount(BigDecimal escrowedAmount) { this.escrowedAmount = escrowedAmount; }

    /**
     * Clamped at 0 because the setters do not stop filledQuantity from passing totalQuantity; for
     * example, total 10 with 12 filled gives 0 rather than -2.
     */
    public int getRemainingQuantity() { return Math.max(0, totalQuantity - filledQuantity); }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getExpiresAt() { return expiresAt; }
    public void setExpiresAt(long expiresAt) { this.expiresAt = expiresAt; }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    /**
     * Uses >=, so an order with totalQuantity 0 already counts as fully filled.
     */
    public boolean isFullyFilled() { return filledQuantity >= totalQuantity; }

    /** Derived: fulfilled when cancelled or fully filled. */
    public boolean isFulfilled() { return cancelled || isFullyFilled(); }
    /** Sets the cancelled flag. */
    public void setFulfilled(boolean fulfilled) { this.cancelled = fulfilled; }

    /**
     * Active only if the order is not cancelled, units remain, and expiry is strictly after the
     * current time. An expiresAt of 0 or any past timestamp makes it inactive, and
     * setFulfilled(true) does too because it sets cancelled.
     */
    public boolean isActive() {
        return !cancelled && !isFullyFilled() && expiresAt > System.currentTimeMillis();
    }

    // ---- Builder ----

    public static class Builder {

        private int id;
        private UUID buyer;
        private String buyerName;
        private Material itemType;
        private String nbtData;
        private BigDecimal unitPrice;
        /**
         * Defaults are one unit, none filled, zero escrow and not cancelled. unitPrice and the
         * timestamps stay unset unless given.
         */
        private int totalQuantity = 1;
        private int filledQuantity = 0;
        private BigDecimal escrowedAmount = BigDecimal.ZERO;
        private long createdAt;
        private long expiresAt;
        private boolean cancelled = false;

        public Builder id(int id) { this.id = id; return this; }
        public Builder buyer(UUID buyer) { this.buyer = buyer; return this; }
        public Builder buyerName(String name) { this.buyerName = name; return this; }
        public Builder itemType(Material type) { this.itemType = type; return this; }
        public Builder nbtData(String nbtData) { this.nbtData = nbtData; return this; }
        public Builder unitPrice(BigDecimal price) { this.unitPrice = price; return this; }
        public Builder totalQuantity(int qty) { this.totalQuantity = qty; return this; }
        public Builder filledQuantity(int qty) { this.filledQuantity = qty; return this; }
        public Builder escrowedAmount(BigDecimal amt) { this.escrowedAmount = amt; return this; }
        public Builder createdAt(long ts) { this.createdAt = ts; return this; }
        public Builder expiresAt(long ts) { this.expiresAt = ts; return this; }
        public Builder cancelled(boolean cancelled) { this.cancelled = cancelled; return this; }

        public BuyOrder build() {
            // The checks run in this order and the first failure throws. A null unitPrice or a
            // null escrowedAmount passes, while for example 5 filled against a total of 3 is
            // rejected.
            if (unitPrice != null && unitPrice.compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalStateException("BuyOrder unitPrice cannot be negative: " + unitPrice);
            }
            if (totalQuantity < 0) {
                throw new IllegalStateException("BuyOrder totalQuantity cannot be negative: " + totalQuantity);
            }
            if (filledQuantity < 0) {
                throw new IllegalStateException("BuyOrder filledQuantity cannot be negative: " + filledQuantity);
            }
            if (filledQuantity > totalQuantity) {
                throw new IllegalStateException("BuyOrder filledQuantity (" + filledQuantity + ") cannot exceed totalQuantity (" + totalQuantity + ")");
            }
            if (escrowedAmount != null && escrowedAmount.compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalStateException("BuyOrder escrowedAmount cannot be negative: " + escrowedAmount);
            }

            // Each build call creates a fresh BuyOrder from the builder's current values, so later
            // builder calls do not change orders already built.
            BuyOrder o = new BuyOrder();
            o.id = id;
            o.buyer = buyer;
            o.buyerName = buyerName;
            o.itemType = itemType;
            o.nbtData = nbtData;
            o.unitPrice = unitPrice;
            o.totalQuantity = totalQuantity;
            o.filledQuantity = filledQuantity;
            o.escrowedAmount = escrowedAmount;
            o.createdAt = createdAt;
            o.expiresAt = expiresAt;
            o.cancelled = cancelled;
            return o;
        }
    }
}
