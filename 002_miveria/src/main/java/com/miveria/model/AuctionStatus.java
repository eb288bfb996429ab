package com.miveria.model;

/**
 * Status lifecycle of an auction.
 */
public enum AuctionStatus {
    /**
     * SCHEDULED sits outside the ACTIVE default; Auction also keeps a separate scheduled flag and
     * start time.
     */
    ACTIVE, SOLD, EXPIRED, CANCELLED, SCHEDULED
}
