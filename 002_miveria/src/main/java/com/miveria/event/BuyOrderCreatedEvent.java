/*
 * Bukkit event carrying a pending buy order and the player placing it; any listener may cancel it
 * through setCancelled, and the code that fires it reads isCancelled afterwards.
 */
package com.miveria.event;

import com.miveria.model.BuyOrder;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a buy order is saved. Cancelling it aborts the order; the caller refunds the
 * escrow it already took.
 */
public class BuyOrderCreatedEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance; Bukkit finds it through the static getHandlerList, and
     * getHandlers returns the same list.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final BuyOrder order;
    private final Player player;
    /**
     * Starts false, so the order goes ahead unless a listener sets it.
     */
    private boolean cancelled;

    public BuyOrderCreatedEvent(BuyOrder order, Player player) {
        this.order = order;
        this.player = player;
    }

    public BuyOrder getOrder() { return order; }
    public Player getPlayer() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
