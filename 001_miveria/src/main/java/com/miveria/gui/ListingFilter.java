/*
 * Limits browse listings by auction mode and steps through the modes in declaration order,
 * wrapping at both ends.
 */
package com.miveria.gui;

import com.miveria.model.AuctionListing;
import com.miveria.model.AuctionMode;

public enum ListingFilter {
    ALL("All"),
    BUY("Buy"),
    BID("Bid");

    private final String displayName;

    ListingFilter(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public ListingFilter next() {
        ListingFilter[] values = values();
        // From BID (ordinal 2), (2+1)%3 gives ALL.
        return values[(ordinal() + 1) % values.length];
    }

    public ListingFilter previous() {
        ListingFilter[] values = values();
        // Adding the length before the modulo keeps ALL (ordinal 0) from going negative: (0-1+3)%3
        // gives BID.
        return values[(ordinal() - 1 + values.length) % values.length];
    }

    public boolean matches(AuctionListing listing) {
        return switch (this) {
            case ALL -> true;
            case BUY -> listing.getMode() == AuctionMode.BUY;
            case BID -> listing.getMode() == AuctionMode.BID;
        };
    }
}
