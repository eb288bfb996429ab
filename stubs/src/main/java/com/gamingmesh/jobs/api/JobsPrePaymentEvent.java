// Stand-in for the Jobs Reborn plugin's com.gamingmesh.jobs.api.JobsPrePaymentEvent: fired by Jobs
// before it pays a player for a job action; cancelling it stops that payment.
package com.gamingmesh.jobs.api;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class JobsPrePaymentEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final OfflinePlayer player;
    private boolean cancelled;

    public JobsPrePaymentEvent(OfflinePlayer player) {
        this.player = player;
    }

    public OfflinePlayer getPlayer() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
