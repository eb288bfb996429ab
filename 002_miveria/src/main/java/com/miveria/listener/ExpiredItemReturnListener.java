package com.miveria.listener;

import com.miveria.AuctionHousePlugin;
import com.miveria.model.ExpiredItem;
import com.miveria.util.SchedulerUtil;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Join-time deliveries: expired items not yet returned go to the player's mailbox, then the
 * player hears about waiting mailbox items and buy order fills, and items over the mailbox cap
 * are force-delivered.
 */
public class ExpiredItemReturnListener implements Listener {

    private final AuctionHousePlugin plugin;

    public ExpiredItemReturnListener(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Storage is read and written off the main thread, so joining is not held up by it.
        SchedulerUtil.runAsync(plugin, () -> {
            for (ExpiredItem ei : plugin.getStorage().getUnreturnedItems(uuid)) {
                // Marked first, so a failure cannot hand the same item out twice on a later join.
                plugin.getStorage().markExpiredItemReturned(ei.getId());
                plugin.getMailboxManager().sendToMailbox(uuid, ei.getItem(), ei.getItemName(),
                        "expired:" + ei.getAuctionId());
            }
        });

        if (plugin.getAuctionConfig().isModuleEnabled("mailbox")) {
            plugin.getMailboxManager().checkAndNotify(player);
            plugin.getMailboxManager().forceDeliverOverLimit(player);
        }
        // The buy order manager can be null, so it is checked first.
        if (plugin.getBuyOrderManager() != null) {
            plugin.getBuyOrderManager().checkAndNotifyFills(player);
        }
        // Runs on every join, whatever the modules are set to.
        plugin.getProFeatures().notifyPlayerOnJoin(player, plugin);
    }
}
