package com.miveria.event;

import com.miveria.model.Auction;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a new auction is saved. Cancelling it aborts the listing; the caller then returns
 * the items and the listing fee to the seller.
 */
public class AuctionCreatedEvent extends Event implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Auction auction;
    private final Player seller;
    /**
     * False until a listener cancels; the caller reads it after the event is fired.
     */
    private boolean cancelled;

    public AuctionCreatedEvent(Auction auction, Player seller) {
        this.auction = auction;
        this.seller = seller;
    }

    /**
     * Listeners see the auction before it is saved.
     */
    public Auction getAuction() { return auction; }
    public Player getSeller() { return seller; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    /**
     * Bukkit finds listeners through this static method, so it and getHandlers must return the
     * same list.
     */
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
