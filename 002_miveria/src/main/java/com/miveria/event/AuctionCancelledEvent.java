package com.miveria.event;

import com.miveria.model.Auction;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after an auction is cancelled by its seller or force-cancelled by an admin.
 * Not cancellable: the items are already on their way back when it fires.
 */
public class AuctionCancelledEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    /**
     * The auction is already cancelled when listeners see it; changing it here does not bring it
     * back.
     */
    private final Auction auction;
    /** The player who cancelled, the seller or an admin. */
    private final Player player;

    public AuctionCancelledEvent(Auction auction, Player player) {
        this.auction = auction;
        this.player = player;
    }

    public Auction getAuction() { return auction; }
    public Player getPlayer() { return player; }

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    /**
     * Bukkit finds listeners through this static method, so it and getHandlers must return the
     * same list.
     */
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
