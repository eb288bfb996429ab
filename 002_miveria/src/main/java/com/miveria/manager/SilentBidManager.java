package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.Messages;
import com.miveria.economy.EconomyProvider;
import com.miveria.event.BidPlacedEvent;
import com.miveria.model.Auction;
import com.miveria.model.AuctionStatus;
import com.miveria.model.SilentBid;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TimeUtil;
import com.miveria.util.TransactionLock;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages silent bids on blind (silent bid) auctions and open (visible) bids on open auctions.
 * Handles bid placement, validation, fund management (withdraw/refund), and auction resolution.
 * Thread-safe via {@link TransactionLock} for concurrent bid processing.
 *
 * <p>Two bid types are managed here:</p>
 * <ul>
 *   <li><strong>Silent Bid</strong> — bid on {@code blind} type auctions via
 *       {@link #placeBid(Player, int, double)}.</li>
 *   <li><strong>Open Bid</strong> — bid on {@code auction} type auctions via
 *       {@link #placeOpenBid(Player, Auction, double)}. Bids are publicly visible;
 *       outbid players are automatically refunded immediately.</li>
 * </ul>
 */
public class SilentBidManager {
    private final AuctionHousePlugin plugin;

    /**
     * Constructs the SilentBidManager.
     *
     * @param plugin the main plugin instance
     */
    public SilentBidManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Place a silent bid on a blind auction.
     *
     * Uses {@link TransactionLock} to atomically refund a bidder's previous bid
     * and withdraw the new bid, preventing race conditions when a player spams
     * bids quickly.
     *
     * <p>Flow: validate → lock → refund old bid (if any) → withdraw new amount →
     * save bid → fire {@link BidPlacedEvent} → notify bidder.</p>
     *
     * @param bidder    the player placing the bid (must not be the seller)
     * @param auctionId the auction to bid on (must be a {@code blind} auction, {@code active})
     * @param amount    the bid amount (must be &gt;= listing price)
     * @return true if the bid was successfully placed
     */
    public boolean placeBid(Player bidder, int auctionId, double amount) {
        // Check module enabled
        if (!plugin.getAuctionConfig().isModuleEnabled("silent_bids")) {
            bidder.sendMessage(Messages.prefixed("module-disabled"));
            return false;
        }

        Auction auction = plugin.getAuctionManager().getAuction(auctionId);
        if (auction == null) {
            bidder.sendMessage(Messages.prefixed("auction-not-found", "{id}", String.valueOf(auctionId)));
            return false;
        }

        if (auction.getStatus() != AuctionStatus.ACTIVE) {
            bidder.sendMessage(Messages.prefixed("auction-not-active"));
            return false;
        }

        if (!auction.isBlindAuction()) {
            bidder.sendMessage(Messages.prefixed("bid-not-auction"));
            return false;
        }

        if (auction.getSeller().equals(bidder.getUniqueId())) {
            bidder.sendMessage(Messages.prefixed("auction-cannot-buy-own"));
            return false;
        }

        // The blind minimum is only the listing price, with no increment, since bidders cannot see
        // each other's amounts.
        if (amount < auction.getPrice()) {
            bidder.sendMessage(Messages.prefixed("bid-too-low", "{min_bid}",
                    plugin.getAuctionConfig().formatCurrency(auction.getPrice())));
            return false;
        }

        AuctionConfig config = plugin.getAuctionConfig();
        EconomyProvider economy = plugin.getEconomyProvider();

        // Bids on the same auction are serialised by a per-auction lock, so refund, withdraw and
        // save run as one unit against other bids and purchases on this auction that take the same
        // lock.
        ReentrantLock lock = TransactionLock.getAuctionLock(auctionId);
        lock.lock();
        try {
            // Re-fetch auction under lock to check status (prevents buy-vs-bid race)
            Auction fresh = plugin.getStorage().getAuction(auctionId);
            if (fresh == null || fresh.getStatus() != AuctionStatus.ACTIVE) {
                Messages.sendMessage(bidder, "auction-not-active");
                return false;
            }

            // Check if bidder has existing silent bid and refund it first
            SilentBid previousBid = plugin.getStorage().getPlayerBidForAuction(auctionId, bidder.getUniqueId());
            // A bidder holds at most one escrowed silent bid per auction as far as this method is
            // concerned: the old amount is returned before the new one is taken, so a replacement
            // can be lower or higher than the previous bid.
            double refundAmount = 0;
            if (previousBid != null) {
                refundAmount = previousBid.getAmount();
            }

            // Refund previous bid then withdraw new bid
            if (refundAmount > 0 && !economy.deposit(bidder, refundAmount)) {
                plugin.getLogger().severe("[SilentBid] Failed to refund previous bid of "
                        + refundAmount + " to " + bidder.getName());
            }
            // Refunding before withdrawing lets the old escrow count toward the new bid; a bidder
            // with 10 left who raised from 100 to 105 gets 100 back and can then pay 105.
            if (!economy.withdraw(bidder, amount)) {
                // Restore state if withdraw fails
                if (refundAmount > 0) {
                    economy.withdraw(bidder, refundAmount);
                }
                Messages.sendMessage(bidder, "silent-bid-not-enough-money",
                        "{amount}", config.formatCurrency(amount));
                return false;
            }

            // Save bid
            SilentBid bid = new SilentBid(0, auctionId, bidder.getUniqueId(), amount, System.currentTimeMillis());
            plugin.getStorage().saveSilentBid(bid);

            // Fire event
            BidPlacedEvent event = new BidPlacedEvent(bid, bidder);
            Bukkit.getPluginManager().callEvent(event);

            Messages.sendMessage(bidder, "silent-bid-placed", "{amount}", config.formatCurrency(amount));
            config.playSound(bidder, "bid-placed");
            return true;
        } finally {
            lock.unlock();
            // Cleanup runs after unlock on every exit path, including the early returns inside the
            // try.
            TransactionLock.cleanupAuction(auctionId);
        }
    }

    /**
     * Place an open bid on an open auction.
     *
     * Handles up-front escrow, minimum-increment enforcement, and anti-snipe
     * extension via {@link com.miveria.config.AuctionConfig#getAntiSnipeSeconds()}.
     *
     * @param bidder    the player placing the bid
     * @param auction   the open auction to bid on
     * @param bidAmount the bid amount in the active currency
     * @return true if the bid was successfully placed
     */
    public boolean placeOpenBid(Player bidder, Auction auction, double bidAmount) {
        int auctionId = auction.getId();
        AuctionConfig config = plugin.getAuctionConfig();

        // ── Pre-lock validation (cheap checks) ───────────────────────────────

        if (auction.getSeller().equals(bidder.getUniqueId())) {
            Messages.sendMessage(bidder, "bid-own-auction");
            return false;
        }
        if (!auction.isOpenAuction()) {
            Messages.sendMessage(bidder, "bid-not-auction");
            return false;
        }
        if (auction.getStatus() != AuctionStatus.ACTIVE) {
            Messages.sendMessage(bidder, "bid-auction-ended");
            return false;
        }

        // Check increment when there is an active bid
        double currentBid = auction.getHighestBid();
        double startingPrice = auction.getPrice();
        double effectiveCurrentBid = currentBid > 0 ? currentBid : startingPrice;
        double minIncrementFlat = plugin.getAuctionConfig().getBidIncrementAmount();
        double minIncrementPct  = plugin.getAuctionConfig().getBidIncrementPercent() / 100.0;
        // The percentage is applied to the starting price when there is no bid yet, but that
        // result is unused because a first bid only needs to reach the starting price.
        double minIncrement = Math.max(minIncrementFlat, effectiveCurrentBid * minIncrementPct);
        double minBid = currentBid > 0 ? currentBid + minIncrement : startingPrice;

        // This check uses the caller's auction object and can be stale; the same calculation is
        // repeated against storage under the lock.
        if (bidAmount < minBid) {
            Messages.sendMessage(bidder, "bid-too-low", "{min_bid}", config.formatCurrency(minBid));
            return false;
        }

        EconomyProvider economy = plugin.getEconomyProvider();

        ReentrantLock lock = TransactionLock.getAuctionLock(auctionId);
        lock.lock();
        try {
            // ── Under-lock checks (prevent buy-vs-bid and concurrent-bid races) ─

            Auction fresh = plugin.getStorage().getAuction(auctionId);
            if (fresh == null || fresh.getStatus() != AuctionStatus.ACTIVE) {
                Messages.sendMessage(bidder, "bid-auction-ended");
                return false;
            }

            // Re-check minimum bid under lock (another bid may have come in just ahead)
            double freshCurrentBid = fresh.getHighestBid();
            double freshEffectiveCurrentBid = freshCurrentBid > 0 ? freshCurrentBid : fresh.getPrice();
            // The flat and percentage settings read before the lock are reused, so only the
            // auction values are refreshed.
            double freshMinIncrement = Math.max(minIncrementFlat, freshEffectiveCurrentBid * minIncrementPct);
            double freshMinBid = freshCurrentBid > 0 ? freshCurrentBid + freshMinIncrement : fresh.getPrice();

            if (bidAmount < freshMinBid) {
                Messages.sendMessage(bidder, "bid-too-low", "{min_bid}", config.formatCurrency(freshMinBid));
                return false;
            }

            UUID prevBidder = fresh.getHighestBidder();
            double prevBid  = fresh.getHighestBid();

            boolean isSameBidder = prevBidder != null && prevBidder.equals(bidder.getUniqueId());

            // When the current top bidder raises their own bid, only the difference is withdrawn,
            // because the previous amount is still escrowed. Example: escrow 220, new bid 260,
            // withdraw 40.
            if (isSameBidder) {
                // Top-up: only charge the delta (new total minus what is already escrowed)
                double topUp = bidAmount - prevBid;
                if (topUp <= 0) {
                    Messages.sendMessage(bidder, "bid-too-low", "{min_bid}", config.formatCurrency(freshMinBid));
                    return false;
                }
                // The balance check runs before the withdrawal, and a failed withdrawal is also
                // treated as insufficient funds.
                if (!economy.has(bidder, topUp)) {
                    Messages.sendMessage(bidder, "bid-no-funds");
                    return false;
                }
                if (!economy.withdraw(bidder, topUp)) {
                    Messages.sendMessage(bidder, "bid-no-funds");
                    return false;
                }
                plugin.getLogger().info("[OpenBid] " + bidder.getName() + " topped up bid by "
                        + config.formatCurrency(topUp) + " (total "
                        + config.formatCurrency(bidAmount) + ") on auction #" + auctionId);
            } else {
                // New bidder (or first bid): withdraw full amount from new bidder
                if (!economy.withdraw(bidder, bidAmount)) {
                    Messages.sendMessage(bidder, "bid-no-funds");
                    return false;
                }

                // Refund previous bidder immediately. If the refund fails, the new
                // withdrawal is reversed and this bid is rejected.
                if (prevBidder != null && prevBid > 0) {
                    // The previous bidder may be offline, so the refund goes through the offline
                    // player handle.
                    boolean refunded = economy.deposit(Bukkit.getOfflinePlayer(prevBidder), prevBid);
                    if (!refunded) {
                        // Reverse the new bidder's withdrawal
                        economy.deposit(bidder, bidAmount);
                        plugin.getLogger().severe("[OpenBid] FAILED to refund " + prevBid
                                + " to previous bidder " + prevBidder + " on auction #" + auctionId
                                + " — reversed new bidder's withdrawal. MANUAL INTERVENTION REQUIRED");
                        Messages.sendMessage(bidder, "bid-auction-ended");
                        return false;
                    }
                    plugin.getLogger().info("[OpenBid] Refunded " + config.formatCurrency(prevBid)
                            + " to previous bidder " + prevBidder
                            + " (outbid on auction #" + auctionId + ")");

                    Player prevOnline = Bukkit.getPlayer(prevBidder);
                    if (prevOnline != null && prevOnline.isOnline()) {
                        Messages.sendMessage(prevOnline, "bid-refunded",
                                "{amount}", config.formatCurrency(prevBid));
                        Messages.sendMessage(prevOnline, "bid-outbid",
                                "{item}", fresh.getItemName(),
                                "{amount}", config.formatCurrency(bidAmount));
                    }
                }
            }

            // Update DB with new highest bid
            plugin.getStorage().updateHighestBid(auctionId, bidder.getUniqueId(), bidAmount);

            // Save Bid record (audit log of all bids)
            SilentBid bid = new SilentBid(0, auctionId, bidder.getUniqueId(), bidAmount,
                    System.currentTimeMillis());
            plugin.getStorage().saveSilentBid(bid);

            // Fire BidPlacedEvent
            BidPlacedEvent event = new BidPlacedEvent(bid, bidder);
            Bukkit.getPluginManager().callEvent(event);

            // Anti-snipe: extend the auction if this bid came in the final seconds
            long antiSnipeSec = plugin.getAuctionConfig().getAntiSnipeSeconds();
            // A value of 0 or less turns anti-snipe off.
            if (antiSnipeSec > 0) {
                long remaining = fresh.getExpiresAt() - System.currentTimeMillis();
                long antiSnipeMs = antiSnipeSec * 1000L;
                // The new expiry is the current time plus the full window, not the old expiry plus
                // the window. Example: window 30 s with 10 s left gives 30 s left after the bid.
                // Bids placed after expiry are not extended.
                if (remaining < antiSnipeMs && remaining > 0) {
                    long newExpiry = System.currentTimeMillis() + antiSnipeMs;
                    plugin.getStorage().updateAuctionExpiry(auctionId, newExpiry);
                    Messages.sendMessage(bidder, "bid-anti-snipe",
                            "{time}", TimeUtil.formatDuration(antiSnipeSec));
                }
            }

            plugin.getAuctionManager().invalidateActiveAuctionsCache();
            Messages.sendMessage(bidder, "bid-placed",
                    "{amount}", config.formatCurrency(bidAmount),
                    "{item}", fresh.getItemName());
            config.playSound(bidder, "bid-placed");

            // Notify seller (online)
            Player seller = Bukkit.getPlayer(fresh.getSeller());
            if (seller != null && seller.isOnline()) {
                Messages.sendMessage(seller, "bid-placed",
                        "{amount}", config.formatCurrency(bidAmount),
                        "{item}", fresh.getItemName());
            }

            return true;
        } finally {
            lock.unlock();
            TransactionLock.cleanupAuction(auctionId);
        }
    }

    /**
     * Get all bids for an auction.
     *
     * @param auctionId the auction to query
     * @return list of all bids for the auction
     */
    public List<SilentBid> getBidsForAuction(int auctionId) {
        return plugin.getStorage().getBidsForAuction(auctionId);
    }

    /**
     * Get the highest bid for an auction.
     *
     * @param auctionId the auction to query
     * @return the highest bid as returned by storage
     */
    public SilentBid getHighestBid(int auctionId) {
        return plugin.getStorage().getHighestBid(auctionId);
    }

    // ───────────────────────────────────────────────────────────────────────────
    //  Auction resolution (expiry for both auction and blind types)
    // ───────────────────────────────────────────────────────────────────────────

    /**
     * Resolve an auction whose time has expired.
     *
     * <p><strong>Open (auction) type</strong> — uses the highest bid / highest bidder
     * stored on the auction (money was already escrowed at bid time):</p>
     * <ul>
     *   <li>Highest bidder exists → item to winner's mailbox, pay seller (minus tax).</li>
     *   <li>No bids → return item to seller's mailbox, mark the auction expired.</li>
     * </ul>
     *
     * <p><strong>Blind (silent bid) type</strong> — reads the stored bids:</p>
     * <ul>
     *   <li>First (highest) bid wins; others refunded.</li>
     *   <li>No bids → return item to seller's mailbox, mark the auction expired.</li>
     * </ul>
     *
     * @param auction the expired auction to resolve
     */
    public void resolveAuction(Auction auction) {
        AuctionConfig config = plugin.getAuctionConfig();
        EconomyProvider economy = plugin.getEconomyProvider();

        if (auction.isOpenAuction()) {
            // ── Open auction: use highest bid / highest bidder ─────────
            // Bids take the auction lock. It is held from this fresh read to the status change
            // below, so the last bid taken wins and no bid is taken after it.
            ReentrantLock lock = TransactionLock.getAuctionLock(auction.getId());
            lock.lock();
            Auction fresh = plugin.getStorage().getAuction(auction.getId());
            UUID winnerId = fresh != null ? fresh.getHighestBidder() : auction.getHighestBidder();
            double winningBid = fresh != null ? fresh.getHighestBid() : auction.getHighestBid();

            // A missing bidder or a non-positive amount both count as no bids.
            if (winnerId == null || winningBid <= 0) {
                // No bids — return item to seller
                boolean expired = plugin.getStorage().atomicExpire(auction.getId());
                lock.unlock();
                TransactionLock.cleanupAuction(auction.getId());
                if (!expired) {
                    plugin.getLogger().info("[SilentBid] Open auction #" + auction.getId()
                            + " already resolved (no-bids path); skipping.");
                    return;
                }
                plugin.getTransactionLogger().logExpired(auction);
                returnItemToSellerNoStatusChange(auction);
                return;
            }

            // Atomic COMPLETED transition — only the thread that gets true proceeds.
            // Money was already withdrawn from winner and escrowed at bid time.
            boolean resolved = plugin.getStorage().atomicResolveAuction(auction.getId());
            lock.unlock();
            TransactionLock.cleanupAuction(auction.getId());
            if (!resolved) {
                // The run that ended it has already paid out or refunded the bids.
                plugin.getLogger().info("[SilentBid] Open auction #" + auction.getId()
                        + " already resolved by another thread; skipping.");
                return;
            }
            plugin.getTransactionLogger().logExpired(auction);

            // Tax cut
            BigDecimal grossBD = com.miveria.util.MoneyUtil.of(winningBid);
            BigDecimal taxRate = BigDecimal.valueOf(config.getSalesTax());
            BigDecimal taxBD = config.isTaxEnabled() && taxRate.compareTo(BigDecimal.ZERO) > 0
                    ? com.miveria.util.MoneyUtil.tax(grossBD, taxRate) : BigDecimal.ZERO;
            BigDecimal sellerReceivesBD = com.miveria.util.MoneyUtil.sellerReceives(grossBD, taxBD);
            double tax = com.miveria.util.MoneyUtil.toDouble(taxBD);
            double sellerReceives = com.miveria.util.MoneyUtil.toDouble(sellerReceivesBD);

            // Pay seller on the main thread
            SchedulerUtil.runSync(plugin,
                    () -> economy.deposit(Bukkit.getOfflinePlayer(auction.getSeller()), sellerReceives));

            // Deliver the item to the winner's mailbox
            plugin.getMailboxManager().sendStacksToMailbox(
                    winnerId,
                    auction.getItem(),
                    auction.getQuantity() * auction.getItem().getAmount(),
                    auction.getItemName(),
                    "auction-won:" + auction.getId());

            // Outbid bidders were already refunded when they were outbid

            // Notify winner — item is in their mailbox
            Player winner = Bukkit.getPlayer(winnerId);
            if (winner != null && winner.isOnline()) {
                Messages.sendMessage(winner, "bid-won",
                        "{item}", auction.getItemName(),
                        "{price}", config.formatCurrency(winningBid));
                config.playSound(winner, "bid-won");
            }

            // Notify seller
            Player seller = Bukkit.getPlayer(auction.getSeller());
            if (seller != null && seller.isOnline()) {
                // An offline winner's name is looked up from the offline player, with a generic
                // fallback if that lookup has no name.
                String winnerName = winner != null ? winner.getName() :
                        Bukkit.getOfflinePlayer(winnerId).getName();
                Messages.sendMessage(seller, "auction-sold",
                        "{item}", auction.getItemName(),
                        "{price}", config.formatCurrency(winningBid),
                        "{tax}", config.formatCurrency(tax),
                        "{received}", config.formatCurrency(sellerReceives),
                        "{buyer}", winnerName != null ? winnerName : "a bidder");
            }

        } else if (auction.isBlindAuction()) {
            // ── Blind (silent bid) auction: read stored bids ──────
            // Held from this read to the status change below, as for open auctions.
            ReentrantLock lock = TransactionLock.getAuctionLock(auction.getId());
            lock.lock();
            List<SilentBid> allBids =
                    plugin.getStorage().getBidsForAuction(auction.getId());

            if (allBids.isEmpty()) {
                boolean expired = plugin.getStorage().atomicExpire(auction.getId());
                lock.unlock();
                TransactionLock.cleanupAuction(auction.getId());
                if (!expired) {
                    plugin.getLogger().info("[SilentBid] Blind auction #" + auction.getId()
                            + " already resolved (no-bids path); skipping.");
                    return;
                }
                plugin.getTransactionLogger().logExpired(auction);
                returnItemToSellerNoStatusChange(auction);
                return;
            }

            // Atomic COMPLETED transition — prevent double-winner payout
            boolean resolved = plugin.getStorage().atomicResolveAuction(auction.getId());
            lock.unlock();
            TransactionLock.cleanupAuction(auction.getId());
            if (!resolved) {
                // The run that ended it has already paid out or refunded the bids.
                plugin.getLogger().info("[SilentBid] Blind auction #" + auction.getId()
                        + " already resolved by another thread; skipping.");
                return;
            }
            plugin.getTransactionLogger().logExpired(auction);

            // The winner is the first bid in the list returned by storage, so this relies on
            // storage returning bids in winning order, highest first.
            SilentBid winnerBid = allBids.get(0);
            UUID winnerId = winnerBid.getBidder();
            double winningAmount = winnerBid.getAmount();

            // Refund losers
            for (int i = 1; i < allBids.size(); i++) {
                SilentBid loserBid = allBids.get(i);
                SchedulerUtil.runSync(plugin,
                        () -> economy.deposit(Bukkit.getOfflinePlayer(loserBid.getBidder()), loserBid.getAmount()));
                Player loserPlayer = Bukkit.getPlayer(loserBid.getBidder());
                if (loserPlayer != null && loserPlayer.isOnline()) {
                    Messages.sendMessage(loserPlayer, "bid-refunded",
                            "{amount}", config.formatCurrency(loserBid.getAmount()));
                }
            }

            // Tax cut
            BigDecimal grossBD = com.miveria.util.MoneyUtil.of(winningAmount);
            BigDecimal taxRate = BigDecimal.valueOf(config.getSalesTax());
            BigDecimal taxBD = config.isTaxEnabled() && taxRate.compareTo(BigDecimal.ZERO) > 0
                    ? com.miveria.util.MoneyUtil.tax(grossBD, taxRate) : BigDecimal.ZERO;
            BigDecimal sellerReceivesBD = com.miveria.util.MoneyUtil.sellerReceives(grossBD, taxBD);
            double tax = com.miveria.util.MoneyUtil.toDouble(taxBD);
            double sellerReceives = com.miveria.util.MoneyUtil.toDouble(sellerReceivesBD);

            // Pay seller on the main thread
            SchedulerUtil.runSync(plugin,
                    () -> economy.deposit(Bukkit.getOfflinePlayer(auction.getSeller()), sellerReceives));

            // Deliver the item to the winner's mailbox
            plugin.getMailboxManager().sendStacksToMailbox(
                    winnerId,
                    auction.getItem(),
                    auction.getQuantity() * auction.getItem().getAmount(),
                    auction.getItemName(),
                    "auction-won:" + auction.getId());

            // Notify winner
            Player winner = Bukkit.getPlayer(winnerId);
            if (winner != null && winner.isOnline()) {
                Messages.sendMessage(winner, "bid-won",
                        "{item}", auction.getItemName(),
                        "{price}", config.formatCurrency(winningAmount));
                config.playSound(winner, "bid-won");
            }

            Player seller = Bukkit.getPlayer(auction.getSeller());
            if (seller != null && seller.isOnline()) {
                String winnerName = winner != null ? winner.getName() :
                        Bukkit.getOfflinePlayer(winnerId).getName();
                Messages.sendMessage(seller, "auction-sold",
                        "{item}", auction.getItemName(),
                        "{price}", config.formatCurrency(winningAmount),
                        "{tax}", config.formatCurrency(tax),
                        "{received}", config.formatCurrency(sellerReceives),
                        "{buyer}", winnerName != null ? winnerName : "a bidder");
            }
        }
    }

    /**
     * The caller must have already set the auction status (the atomic expire), because this method
     * only delivers the item and notifies the seller.
     */
    private void returnItemToSellerNoStatusChange(Auction auction) {
        plugin.getMailboxManager().sendStacksToMailbox(
                auction.getSeller(),
                auction.getItem(),
                auction.getQuantity() * auction.getItem().getAmount(),
                auction.getItemName(),
                "auction-expired-no-bids:" + auction.getId());
        Player seller = Bukkit.getPlayer(auction.getSeller());
        if (seller != null && seller.isOnline()) {
            Messages.sendMessage(seller, "auction-no-bids-expired",
                    "{item}", auction.getItemName());
        }
        plugin.getLogger().info("Auction #" + auction.getId()
                + " ended with no bids; item returned to " + auction.getSellerName() + "'s mailbox.");
    }
}
