package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.model.Auction;
import com.miveria.storage.StorageProvider;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TaskHandle;

import java.util.List;

import org.bukkit.entity.Player;

public class ExpirationManager {

    private final AuctionHousePlugin plugin;
    private final AuctionConfig config;
    private final StorageProvider storage;

    private TaskHandle taskHandle;

    public ExpirationManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getAuctionConfig();
        this.storage = plugin.getStorage();
    }

    public void startExpirationTask() {
        if (!config.isModuleEnabled("expiry"))
            return;

        // The interval is configured in minutes; for example, 5 gives 5 × 60 × 20 = 6000 ticks.
        long intervalTicks = config.getExpiryCheckInterval() * 60L * 20L;
        taskHandle = SchedulerUtil.runAsyncTimer(plugin, this::processExpiredAuctions, intervalTicks, intervalTicks);
    }

    public void stopExpirationTask() {
        if (taskHandle != null) {
            taskHandle.cancel();
            taskHandle = null;
        }
    }

    /**
     * Returns all expired active auctions to their sellers' mailboxes.
     * Uses an atomic DB status transition (ACTIVE->EXPIRED) so each auction is
     * processed only once.
     */
    public void processExpiredAuctions() {
        List<Auction> expiredAuctions = storage.getExpiredAuctions();

        for (Auction auction : expiredAuctions) {
            // Route bidding auctions to winner resolution instead of raw refund.
            if (auction.isAuctionType()) {
                // Bidding auctions skip the atomic expire here, so their resolution handles state
                // itself.
                plugin.getProFeatures().resolveAuctionListing(auction, plugin);
                continue;
            }

            // Atomic status transition: ACTIVE->EXPIRED.
            // Returns false if this auction was already processed.
            if (!storage.atomicExpire(auction.getId()))
                continue;

            plugin.getTransactionLogger().logExpired(auction);

            // Fire AuctionExpiredEvent on the main thread (Bukkit event dispatch must be
            // on main thread).
            SchedulerUtil.runSync(plugin, () -> {
                com.miveria.event.AuctionExpiredEvent expiredEvent = new com.miveria.event.AuctionExpiredEvent(
                        auction);
                org.bukkit.Bukkit.getPluginManager().callEvent(expiredEvent);

                org.bukkit.Bukkit.getPluginManager()
                        .callEvent(new com.miveria.event.MarketEvent(
                                com.miveria.event.MarketEvent.Type.EXPIRED,
                                auction.getSeller(),
                                auction.getSellerName(),
                                auction.getItem(),
                                auction.getPrice(),
                                auction.getId()));
            });

            // Always-mailbox: items go to seller's mailbox (never returned directly).
            int totalCount = auction.getQuantity() * auction.getItem().getAmount();
            plugin.getMailboxManager().sendStacksToMailbox(
                    auction.getSeller(),
                    auction.getItem(),
                    totalCount,
                    auction.getItemName(),
                    "expired:" + auction.getId());

            plugin.getLogger()
                    .info("Auction #" + auction.getId() + " expired; item sent to mailbox for "
                            + auction.getSellerName() + ".");

            // Play a sound for the seller if online, on the main thread.
            SchedulerUtil.runSync(plugin, () -> {
                Player sellerPlayer = org.bukkit.Bukkit.getPlayer(auction.getSeller());
                if (sellerPlayer != null && sellerPlayer.isOnline()) {
                    plugin.getAuctionConfig().playSound(sellerPlayer, "expire-return");
                }
            });
        }

        // The logged count includes bidding auctions and auctions skipped by atomicExpire.
        if (!expiredAuctions.isEmpty()) {
            plugin.getLogger().info("Processed " + expiredAuctions.size() + " expired auction(s).");
        }
    }
}
