/*
 * Defines a Bukkit event carrying the purchased Auction and the Player who bought it; listeners
 * find it through the one static handler list, which both getHandlers and getHandlerList return.
 */
package com.miveria.event;

import com.miveria.model.Auction;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when an auction is purchased.
 */
public class AuctionBoughtEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Auction auction;
    private final Player buyer;

    public AuctionBoughtEvent(Auction auction, Player buyer) {
        this.auction = auction;
        this.buyer = buyer;
    }

    public Auction getAuction() { return auction; }
    public Player getBuyer() { return buyer; }

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
