package com.miveria.event;

import com.miveria.model.SilentBid;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a bid on an open or blind auction has been saved. Not cancellable.
 */
public class BidPlacedEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final SilentBid bid;
    private final Player bidder;

    public BidPlacedEvent(SilentBid bid, Player bidder) {
        this.bid = bid;
        this.bidder = bidder;
    }

    public SilentBid getBid() { return bid; }
    public Player getBidder() { return bidder; }

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    /**
     * Bukkit finds listeners through this static method, so it and getHandlers must return the
     * same list.
     */
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
