/*
 * Defines a Bukkit event carrying only the expired Auction; getHandlers and getHandlerList return
 * the same static list, so listeners registered by class are reached.
 */
package com.miveria.event;

import com.miveria.model.Auction;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when an auction expires. */
public class AuctionExpiredEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Auction auction;

    public AuctionExpiredEvent(Auction auction) {
        this.auction = auction;
    }

    public Auction getAuction() {
        return auction;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
