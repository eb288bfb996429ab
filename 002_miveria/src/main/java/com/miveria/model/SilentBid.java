package com.miveria.model;

import java.util.UUID;

/**
 * A bid on an open or blind auction. One bid is kept per bidder and auction; a new bid
 * replaces the bidder's earlier one.
 */
public class SilentBid {

    private final int id;
    private final int auctionId;
    private final UUID bidder;
    /**
     * One amount per bidder and auction; a newer bid replaces it rather than adding to it.
     */
    private final double amount;
    /**
     * Epoch millis when the bid was placed.
     */
    private final long placedAt;

    public SilentBid(int id, int auctionId, UUID bidder, double amount, long placedAt) {
        this.id = id;
        this.auctionId = auctionId;
        this.bidder = bidder;
        this.amount = amount;
        this.placedAt = placedAt;
    }

    public int getId() { return id; }
    public int getAuctionId() { return auctionId; }
    public UUID getBidder() { return bidder; }
    public double getAmount() { return amount; }
    public long getPlacedAt() { return placedAt; }
}
