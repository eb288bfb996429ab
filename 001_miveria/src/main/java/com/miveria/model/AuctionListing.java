/*
 * Holds one auction listing: the seller, the item, its mode, fixed price and timing. Identity,
 * item and price are fixed at construction. Only the expiry, and the current bid with its bidder,
 * can change later, through setExpiresAt and setBid.
 */
package com.miveria.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class AuctionListing {
    private final UUID id;
    private final UUID sellerId;
    private final String sellerName;
    private final ItemStack item;
    private final AuctionMode mode;
    private final double price;
    private final long listedAt;
    private long expiresAt;
    private double currentBid;
    private UUID bidderId;
    private String bidderName;

    public AuctionListing(UUID id, UUID sellerId, String sellerName, ItemStack item, AuctionMode mode,
                          double price, long listedAt, long expiresAt, double currentBid,
                          UUID bidderId, String bidderName) {
        this.id = id;
        this.sellerId = sellerId;
        this.sellerName = sellerName;
        this.item = item;
        // A null mode is stored as BUY, so getMode never returns null.
        this.mode = mode == null ? AuctionMode.BUY : mode;
        this.price = price;
        this.listedAt = listedAt;
        this.expiresAt = expiresAt;
        this.currentBid = currentBid;
        this.bidderId = bidderId;
        this.bidderName = bidderName;
    }

    public UUID getId() {
        return id;
    }

    public UUID getSellerId() {
        return sellerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public ItemStack getItem() {
        return item;
    }

    public AuctionMode getMode() {
        return mode;
    }

    public boolean isBid() {
        return mode == AuctionMode.BID;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Bid listings show their current bid and buy listings their fixed price; a bid listing with
     * price 100 and current bid 150 shows 150.
     */
    public double getDisplayPrice() {
        return isBid() ? currentBid : price;
    }

    public long getListedAt() {
        return listedAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public double getCurrentBid() {
        return currentBid;
    }

    public UUID getBidderId() {
        return bidderId;
    }

    public String getBidderName() {
        return bidderName;
    }

    /**
     * Decided by bidderId alone; bidderName and currentBid are not checked.
     */
    public boolean hasBidder() {
        return bidderId != null;
    }

    /**
     * Replaces all three bid fields together, so the amount and bidder always change in one step.
     */
    public void setBid(double currentBid, UUID bidderId, String bidderName) {
        this.currentBid = currentBid;
        this.bidderId = bidderId;
        this.bidderName = bidderName;
    }

    /**
     * Expiry is inclusive: a listing with expiresAt 1000 is already expired when now is 1000.
     */
    public boolean isExpired(long now) {
        return now >= expiresAt;
    }
}
