/*
 * Carries one fill of a BuyOrder: which seller supplied how many units at what price per unit.
 * Because it is Cancellable, a listener can set the cancelled flag, and the code that fires it can
 * read isCancelled afterwards to decide whether the fill goes ahead.
 */
package com.miveria.event;

import com.miveria.model.BuyOrder;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a buy order receives a fill from a seller.
 */
public class BuyOrderMatchedEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final BuyOrder     order;
    private final UUID         sellerUuid;
    private final String       sellerName;
    private final int          quantityFilled;
    private final BigDecimal   pricePerUnit;
    /**
     * Starts false and changes only through setCancelled; every other field is final.
     */
    private       boolean      cancelled;

    public BuyOrderMatchedEvent(BuyOrder order, UUID sellerUuid, String sellerName,
                                int quantityFilled, BigDecimal pricePerUnit) {
        this.order          = order;
        this.sellerUuid     = sellerUuid;
        this.sellerName     = sellerName;
        this.quantityFilled = quantityFilled;
        this.pricePerUnit   = pricePerUnit;
    }

    public BuyOrder    getOrder()          { return order; }
    public UUID        getSellerUuid()     { return sellerUuid; }
    public String      getSellerName()     { return sellerName; }
    public int         getQuantityFilled() { return quantityFilled; }
    /**
     * The price is per unit, so a fill's total would be this times quantityFilled, e.g. 5 units at
     * 2.50 make 12.50.
     */
    public BigDecimal  getPricePerUnit()   { return pricePerUnit; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean c) { this.cancelled = c; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
