/*
 * Names the two listing kinds and supplies the stored key and the sign and menu text for each.
 */
package com.miveria.model;

import java.util.Locale;

public enum AuctionMode {
    BUY,
    BID;

    /**
     * Matching ignores case; null, blank and unrecognised text fall back to BUY, and the output of
     * key() reads back to the same constant.
     */
    public static AuctionMode fromString(String raw) {
        if (raw == null || raw.isBlank()) return BUY;
        if (raw.equalsIgnoreCase("bid") || raw.equalsIgnoreCase("bidding") || raw.equalsIgnoreCase("auction")) return BID;
        return BUY;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String signTitle() {
        return this == BID ? "[Auction Bid]" : "[Auction Buy]";
    }

    public String clickText() {
        return this == BID ? "Click to Bid" : "Click to Buy";
    }

    public String displayName() {
        return this == BID ? "Bid" : "Buy";
    }
}
