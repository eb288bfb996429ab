/*
 * Holds one auction listing: the seller, the item, its price and quantity, when it was created,
 * when it expires or starts, its status and category, the sale type and the current top bid.
 * Instances are filled either through the setters or through the nested Builder, which writes
 * fields directly on the one Auction it owns. The price is kept as a double and as a lazily
 * derived BigDecimal, and the setters on each side reset or rewrite the other so the two agree.
 * The sale type is a plain string that the is-methods compare against three literal names.
 */
package com.miveria.model;

import com.miveria.util.MoneyUtil;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class Auction {

    private int id;
    private UUID seller;
    private String sellerName;
    private ItemStack item;
    /**
     * Double view of the price. getPrecisePrice caches a BigDecimal built from it, so any write
     * here must also drop that cache, as setPrice does.
     */
    private double price;

    /** Precise price for currency-safe flows; derived from {@link #price} when null. */
    private transient BigDecimal precisePrice;

    /**
     * Kept at 1 or more by both setQuantity and Builder.quantity, which clamp with Math.max, so 0
     * or -3 becomes 1.
     */
    private int quantity = 1;
    private long createdAt;
    private long expiresAt;
    private AuctionStatus status = AuctionStatus.ACTIVE;
    private AuctionCategory category = AuctionCategory.MISC;
    private boolean scheduled;
    private long scheduledStart;
    private String itemName = "";
    /**
     * Compared only against the literals BUY_NOW, OPEN_AUCTION and BLIND_AUCTION. Any other value,
     * or a null passed to setAuctionType, makes isBuyNow, isOpenAuction and isBlindAuction all
     * false.
     */
    private String auctionType = "BUY_NOW";
    private UUID highestBidder;
    private double highestBid;

    // ---- Getters & Setters ----

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getSeller() {
        return seller;
    }

    public void setSeller(UUID seller) {
        this.seller = seller;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
        // Clearing the cached precise value makes the next getPrecisePrice rebuild it from the new
        // double instead of returning the old amount.
        this.precisePrice = null;
    }

    /** Precise price: stored precise value when set, otherwise derived from {@link #price}. */
    public BigDecimal getPrecisePrice() {
        // Built from price via MoneyUtil.of on first request and kept until setPrice clears it.
        // The field is transient, so it is also absent after Java deserialization and gets rebuilt
        // here.
        if (precisePrice == null) {
            precisePrice = MoneyUtil.of(price);
        }
        return precisePrice;
    }

    public void setPrecisePrice(BigDecimal price) {
        // The rounded BigDecimal is stored first and the double is taken from it, so both views
        // describe the same rounded amount.
        this.precisePrice = MoneyUtil.round(price);
        this.price = MoneyUtil.toDouble(this.precisePrice);
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = Math.max(1, quantity);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public AuctionStatus getStatus() {
        return status;
    }

    public void setStatus(AuctionStatus status) {
        this.status = status;
    }

    public AuctionCategory getCategory() {
        return category;
    }

    public void setCategory(AuctionCategory category) {
        this.category = category;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public long getScheduledStart() {
        return scheduledStart;
    }

    public void setScheduledStart(long scheduledStart) {
        this.scheduledStart = scheduledStart;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getAuctionType() {
        return auctionType;
    }

    public void setAuctionType(String type) {
        this.auctionType = type;
    }

    public boolean isOpenAuction() {
        // Calling equals on the literal returns false rather than throwing when auctionType is
        // null.
        return "OPEN_AUCTION".equals(this.auctionType);
    }

    public boolean isBlindAuction() {
        return "BLIND_AUCTION".equals(this.auctionType);
    }

    public boolean isAuctionType() {
        return isOpenAuction() || isBlindAuction();
    }

    public boolean isBuyNow() {
        return "BUY_NOW".equals(this.auctionType);
    }

    public UUID getHighestBidder() {
        return highestBidder;
    }

    public void setHighestBidder(UUID bidder) {
        this.highestBidder = bidder;
    }

    public double getHighestBid() {
        return highestBid;
    }

    public void setHighestBid(double bid) {
        this.highestBid = bid;
    }

    // ---- Builder ----

    public static class Builder {

        /**
         * The builder fills this one instance in place, so each builder call changes the object
         * that build returns.
         */
        private final Auction auction = new Auction();

        public Builder id(int id) {
            auction.id = id;
            return this;
        }

        public Builder seller(UUID seller) {
            auction.seller = seller;
            return this;
        }

        public Builder sellerName(String sellerName) {
            auction.sellerName = sellerName;
            return this;
        }

        public Builder item(ItemStack item) {
            auction.item = item;
            return this;
        }

        public Builder price(double price) {
            // Assigns the field directly and leaves the precise view alone, so on a fresh builder
            // getPrecisePrice later derives it from this value.
            auction.price = price;
            return this;
        }

        /** Sets the precise price and keeps the float {@code price} in sync. */
        public Builder precisePrice(BigDecimal price) {
            // Routed through setPrecisePrice so the amount is rounded and the double price is
            // written from it.
            auction.setPrecisePrice(price);
            return this;
        }

        public Builder quantity(int quantity) {
            auction.quantity = Math.max(1, quantity);
            return this;
        }

        public Builder createdAt(long createdAt) {
            auction.createdAt = createdAt;
            return this;
        }

        public Builder expiresAt(long expiresAt) {
            auction.expiresAt = expiresAt;
            return this;
        }

        public Builder status(AuctionStatus status) {
            auction.status = status;
            return this;
        }

        public Builder category(AuctionCategory category) {
            auction.category = category;
            return this;
        }

        public Builder scheduled(boolean scheduled) {
            auction.scheduled = scheduled;
            return this;
        }

        public Builder scheduledStart(long scheduledStart) {
            auction.scheduledStart = scheduledStart;
            return this;
        }

        public Builder itemName(String itemName) {
            auction.itemName = itemName;
            return this;
        }

        public Builder auctionType(String type) {
            // A null type falls back to BUY_NOW, so a built auction holds a recognised literal
            // unless some other string is passed.
            auction.auctionType = (type != null) ? type : "BUY_NOW";
            return this;
        }

        public Builder highestBidder(UUID bidder) {
            auction.highestBidder = bidder;
            return this;
        }

        public Builder highestBid(double bid) {
            auction.highestBid = bid;
            return this;
        }

        public Auction build() {
            // Returns the builder's own instance, not a copy, so calling build twice yields the
            // same object.
            return auction;
        }
    }
}
