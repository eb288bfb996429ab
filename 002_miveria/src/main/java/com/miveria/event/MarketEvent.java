/*
 * A single event type covers several market changes, told apart by the Type enum, and carries who
 * acted, the item, a price and the auction id. The item is cloned when the event is built and
 * again on each read, so listeners cannot alter the stack held by the event or by the caller.
 */
package com.miveria.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when market state changes: a listing is created, sold, claimed, cancelled or expires.
 */
public class MarketEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    public enum Type {
        LISTING_CREATED,
        SALE,
        CLAIM,
        CANCELLED,
        EXPIRED
    }

    private final Type     type;
    private final UUID     actorUuid;
    private final String   actorName;
    private final ItemStack item;
    private final double   price;
    private final int      auctionId;

    public MarketEvent(Type type, UUID actorUuid, String actorName, ItemStack item, double price, int auctionId) {
        this.type      = type;
        this.actorUuid = actorUuid;
        this.actorName = actorName;
        // Cloning here keeps later changes to the caller's stack out of the event; a null item
        // stays null.
        this.item      = item != null ? item.clone() : null;
        this.price     = price;
        this.auctionId = auctionId;
    }

    public Type getType() { return type; }
    public UUID getActorUuid() { return actorUuid; }
    public String getActorName() { return actorName; }
    /**
     * Each call returns a fresh copy, so edits made by one listener are not seen by the next.
     */
    public ItemStack getItem() { return item != null ? item.clone() : null; }
    public double getPrice() { return price; }
    public int getAuctionId() { return auctionId; }

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
