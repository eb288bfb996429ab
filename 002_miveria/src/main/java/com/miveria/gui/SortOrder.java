/*
 * Lists the auction sort choices, each pairing a message key for its label with a comparator. next
 * steps through them in declaration order and wraps from the last back to the first.
 */
package com.miveria.gui;

import com.miveria.config.Messages;
import com.miveria.model.Auction;

import java.util.Comparator;

public enum SortOrder {
	PRICE_ASC("sort-price-asc", Comparator.comparingDouble(Auction::getPrice)),
	PRICE_DESC("sort-price-desc", Comparator.comparingDouble(Auction::getPrice).reversed()),
	NEWEST("sort-newest", Comparator.comparingLong(Auction::getCreatedAt).reversed()),
	OLDEST("sort-oldest", Comparator.comparingLong(Auction::getCreatedAt)),
	/**
	 * Ascending expiry time puts the auctions that end first at the top.
	 */
	EXPIRING_SOON("sort-expiring-soon", Comparator.comparingLong(Auction::getExpiresAt));

	private final String messageKey;
	private final Comparator<Auction> comparator;

	SortOrder(String messageKey, Comparator<Auction> comparator) {
		this.messageKey = messageKey;
		this.comparator = comparator;
	}

	public String getDisplayName() {
		return Messages.get(messageKey);
	}

	public Comparator<Auction> getComparator() {
		return comparator;
	}

	public SortOrder next() {
		SortOrder[] values = values();
		// For example, EXPIRING_SOON, ordinal 4 of 5, gives (4 + 1) % 5 = 0, which is PRICE_ASC.
		return values[(ordinal() + 1) % values.length];
	}
}
