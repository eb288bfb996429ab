/*
 * Runs the buy-order lifecycle. Creation checks the module switch, blacklist, price bounds,
 * per-player cap and deviation from recent prices before any money moves, then takes the listing
 * fee and optional escrow, fires the creation event and saves the order asynchronously.
 * Cancellation and the once-a-minute expiry task take a per-order lock from TransactionLock,
 * re-read the order, persist the cancelled flag and only then refund escrow or remaining value to
 * the buyer. Sellers' fills wait in storage as unclaimed rows; the claim methods mark each one
 * claimed before handing out stacks split by max stack size, and send any overflow to the mailbox.
 */
package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.Messages;
import com.miveria.economy.EconomyProvider;
import com.miveria.event.BuyOrderCancelledEvent;
import com.miveria.event.BuyOrderCreatedEvent;
import com.miveria.model.Auction;
import com.miveria.model.BuyOrder;
import com.miveria.model.BuyOrderFill;
import com.miveria.storage.StorageProvider;
import com.miveria.util.MoneyUtil;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TaskHandle;
import com.miveria.util.TransactionLock;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manages buy order lifecycle - creation, cancellation, expiration, and claiming
 * of fills. Fills are stored in an inbox so that buyers can claim them later.
 * Large fills are broken into stacks at claim time so that the item's
 * getMaxStackSize() is respected.
 */
public class BuyOrderManager {

    private final AuctionHousePlugin plugin;
    private final AuctionConfig config;
    private final StorageProvider storage;
    private final EconomyProvider economy;

    /**
     * Handle of the repeating expiry timer; null until startExpirationTask runs and null again
     * after stopExpirationTask.
     */
    private TaskHandle expirationTask;

    /**
     * Config, storage and economy are read from the plugin once here and kept, so the plugin must
     * have them ready before this manager is built.
     */
    public BuyOrderManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getAuctionConfig();
        this.storage = plugin.getStorage();
        this.economy = plugin.getEconomyProvider();
    }

    // ── Create ────────────────────────────────────────────────────────────────

    public BuyOrder createBuyOrder(Player buyer, org.bukkit.Material type, double maxPrice, int quantity) {
        // Overload for orders without extra item data; nbtData is passed on as null and stored
        // that way.
        return createBuyOrder(buyer, type, maxPrice, quantity, null);
    }

    /**
     * Every path returns null, success included, because the order ID exists only after the
     * asynchronous save; callers must not read null as failure, and the buyer learns the outcome
     * by message.
     */
    public BuyOrder createBuyOrder(Player buyer, org.bukkit.Material type, double maxPrice, int quantity,
            String nbtData) {
        // All rejections from here through the deviation guard happen before any withdrawal, so
        // these early returns need no refund.
        if (!config.isModuleEnabled("buyorders")) {
            Messages.sendMessage(buyer, "buyorder-disabled");
            return null;
        }
        if (config.isBlacklisted(type)) {
            Messages.sendMessage(buyer, "item-blacklisted");
            return null;
        }

        // The minimum check uses the BigDecimal unit price, while the maximum check below compares
        // the raw double against the configured cap.
        BigDecimal unitPrice = MoneyUtil.of(maxPrice);

        if (!MoneyUtil.meetsMinimum(unitPrice, MoneyUtil.MIN_UNIT_PRICE)) {
            Messages.sendMessage(buyer, "buyorder-price-too-low", "{min}",
                    config.formatCurrency(MoneyUtil.MIN_UNIT_PRICE));
            return null;
        }
        // maxPrice is the unit price, so this caps the price per item; the total order value
        // (price times quantity) is not capped here.
        if (maxPrice > config.getMaxPrice()) {
            Messages.sendMessage(buyer, "buyorder-price-too-high",
                    "{max}", config.formatCurrency(config.getMaxPrice()));
            return null;
        }

        // Per-player max orders guard.
        int maxOrders = config.getMaxBuyOrdersPerPlayer(buyer);
        // The cap is skipped when the configured maximum is 0 or below, or when the buyer has
        // auction.admin.
        if (maxOrders > 0 && !buyer.hasPermission("auction.admin")) {
            // A per-player lock serialises concurrent count checks for the same buyer; finally
            // releases it and lets TransactionLock drop the player's entry on every exit, the
            // early return included.
            java.util.concurrent.locks.ReentrantLock createLock = TransactionLock
                    .getPlayerOrderCreateLock(buyer.getUniqueId());
            createLock.lock();
            try {
                long activeCount = storage.getActiveBuyOrdersByBuyer(buyer.getUniqueId()).size();
                // The comparison is >=, so with a maximum of 5 a buyer who already has 5 active
                // orders is refused a sixth.
                if (activeCount >= maxOrders) {
                    Messages.sendMessage(buyer, "buyorder-max-orders",
                            "{max}", String.valueOf(maxOrders));
                    return null;
                }
            } finally {
                createLock.unlock();
                TransactionLock.cleanupPlayerOrderCreate(buyer.getUniqueId());
            }
        }

        // Price deviation guard.
        if (config.isPriceDeviationGuardEnabled()) {
            // Example: avg 10.00 and maxPrice 13.00 give |3/10| * 100 = 30 percent, which is
            // rejected when the limit is 25; an average of 0 or below, such as no sales history,
            // skips the guard.
            double avg = storage.getAveragePriceLastN(type.name(), config.getPriceDeviationSampleSize());
            if (avg > 0) {
                double deviation = Math.abs((maxPrice - avg) / avg) * 100.0;
                if (deviation > config.getMaxPriceDeviationPercent()) {
                    Messages.sendMessage(buyer, "buyorder-price-deviation",
                            "{percent}", String.format("%.0f", config.getMaxPriceDeviationPercent()),
                            "{avg}", config.formatCurrency(avg));
                    return null;
                }
            }
        }

        // Calculate total order value = unitPrice * quantity.
        BigDecimal totalOrderValue = MoneyUtil.round(unitPrice.multiply(BigDecimal.valueOf(quantity)));

        // Compute listing fee.
        BigDecimal flatFee = MoneyUtil.of(config.getBuyOrderListingFee());
        // The configured percent is used directly as a multiplier, so 0.05 on 160.00 gives 8.00;
        // with a flat fee of 1.00 the total fee is 9.00.
        BigDecimal percentFee = MoneyUtil
                .round(totalOrderValue.multiply(MoneyUtil.of(config.getBuyOrderListingFeePercent())));
        BigDecimal totalFee = flatFee.add(percentFee);

        // The fee is taken before the escrow; a zero fee skips both the withdrawal and the fee
        // message.
        if (totalFee.compareTo(BigDecimal.ZERO) > 0) {
            if (!economy.withdraw(buyer, MoneyUtil.toDouble(totalFee))) {
                Messages.sendMessage(buyer, "buyorder-not-enough-money",
                        "{total}", config.formatCurrency(MoneyUtil.toDouble(totalFee)));
                return null;
            }
            Messages.sendMessage(buyer, "buyorder-listing-fee-charged",
                    "{fee}", config.formatCurrency(totalFee));
        }

        // Escrow check: verify buyer can cover the escrow.
        BigDecimal escrow = BigDecimal.ZERO;

        // When the escrow withdrawal fails, the fee already taken is deposited back, so the
        // buyer's balance ends where it started; with escrow disabled the order is saved with zero
        // escrow.
        if (config.isBuyOrderEscrowEnabled()) {
            // Charge the full order value upfront.
            escrow = totalOrderValue;
            if (!economy.withdraw(buyer, MoneyUtil.toDouble(escrow))) {
                if (totalFee.compareTo(BigDecimal.ZERO) > 0) {
                    economy.deposit(buyer, MoneyUtil.toDouble(totalFee));
                }
                Messages.sendMessage(buyer, "buyorder-not-enough-money",
                        "{total}", config.formatCurrency(MoneyUtil.toDouble(escrow)));
                return null;
            }
        }

        // This preliminary order exists only for the event; postStandingOrderNoEvent builds the
        // saved order with its own timestamps, so listeners may see times a few milliseconds
        // earlier. Expiry time is in seconds, hence the factor of 1000.
        long nowPrelim = System.currentTimeMillis();
        long expiresAtPrelim = nowPrelim + config.getBuyOrderExpiryTime() * 1000L;

        BuyOrder prelimOrder = new BuyOrder.Builder()
                .buyer(buyer.getUniqueId())
                .buyerName(buyer.getName())
                .itemType(type)
                .nbtData(nbtData)
                .unitPrice(unitPrice)
                .totalQuantity(quantity)
                .filledQuantity(0)
                .escrowedAmount(escrow)
                .createdAt(nowPrelim)
                .expiresAt(expiresAtPrelim)
                .cancelled(false)
                .build();

        // A listener veto returns both the escrow and the listing fee, undoing every withdrawal
        // made above.
        BuyOrderCreatedEvent creationEvent = new BuyOrderCreatedEvent(prelimOrder, buyer);
        Bukkit.getPluginManager().callEvent(creationEvent);
        if (creationEvent.isCancelled()) {
            if (escrow.compareTo(BigDecimal.ZERO) > 0) {
                economy.deposit(buyer, MoneyUtil.toDouble(escrow));
            }
            if (totalFee.compareTo(BigDecimal.ZERO) > 0) {
                economy.deposit(buyer, MoneyUtil.toDouble(totalFee));
            }
            return null;
        }

        // totalFee is passed on so the async continuation can refund it if the DB save fails.
        // The order is saved asynchronously, so its ID is not known yet; this method always
        // returns null, and success is reported to the buyer by message.
        postStandingOrderNoEvent(buyer, type, unitPrice, quantity, escrow, nbtData, totalFee);
        return null;
    }

    /**
     * Inner helper - assumes balance already withdrawn by the caller.
     * Fires BuyOrderCreatedEvent before saving the order.
     */
    private void postStandingOrder(Player buyer, org.bukkit.Material type,
            BigDecimal unitPrice, int quantity, BigDecimal escrow, String nbtData,
            BigDecimal listingFeeCharged) {
        // Timestamps are epoch milliseconds; the configured expiry is in seconds and is scaled by
        // 1000.
        long now = System.currentTimeMillis();
        long expiresAt = now + config.getBuyOrderExpiryTime() * 1000L;

        BuyOrder order = new BuyOrder.Builder()
                .buyer(buyer.getUniqueId())
                .buyerName(buyer.getName())
                .itemType(type)
                .nbtData(nbtData)
                .unitPrice(unitPrice)
                .totalQuantity(quantity)
                .filledQuantity(0)
                .escrowedAmount(escrow)
                .createdAt(now)
                .expiresAt(expiresAt)
                .cancelled(false)
                .build();

        // Fire the pre-creation event so other plugins can veto.
        BuyOrderCreatedEvent event = new BuyOrderCreatedEvent(order, buyer);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // Refund the pre-charged escrow; the listing fee is not refunded here.
            if (escrow.compareTo(BigDecimal.ZERO) > 0) {
                economy.deposit(buyer, MoneyUtil.toDouble(escrow));
            }
            return;
        }

        // The save runs off the main thread; the follow-up, with its messages and economy calls,
        // is handed to the buyer's entity scheduler.
        SchedulerUtil.runAsync(plugin, () -> {
            int id = storage.saveBuyOrder(order);
            order.setId(id);

            SchedulerUtil.runOnEntity(plugin, buyer, () -> {
                // A negative ID from saveBuyOrder is treated as a failed save; the escrow and the
                // listing fee passed in are both deposited back.
                if (id < 0) {
                    Messages.sendMessage(buyer, "buyorder-transaction-failed");
                    if (escrow.compareTo(BigDecimal.ZERO) > 0) {
                        economy.deposit(buyer, MoneyUtil.toDouble(escrow));
                    }
                    // Refund the listing fee that was charged before the DB write.
                    if (listingFeeCharged.compareTo(BigDecimal.ZERO) > 0) {
                        economy.deposit(buyer, MoneyUtil.toDouble(listingFeeCharged));
                        plugin.getLogger().info("[BuyOrderManager] Refunded listing fee of "
                                + listingFeeCharged + " to " + buyer.getName()
                                + " after DB save failure.");
                    }
                    return;
                }
                Messages.sendMessage(buyer, "buyorder-created",
                        "{id}", String.valueOf(id),
                        "{item}", type.name(),
                        "{price}", config.formatCurrency(unitPrice),
                        "{quantity}", String.valueOf(quantity));
            });
        });
    }

    /**
     * Inner helper - assumes balance already withdrawn by createBuyOrder.
     *
     * NOTE: This path does NOT fire BuyOrderCreatedEvent because createBuyOrder
     * has already fired it; firing it again would notify listeners twice.
     */
    private void postStandingOrderNoEvent(Player buyer, org.bukkit.Material type,
            BigDecimal unitPrice, int quantity, BigDecimal escrow, String nbtData,
            BigDecimal listingFeeCharged) {
        // Builds the order that is actually saved; its field values match the preliminary order
        // built in createBuyOrder, apart from the timestamps.
        long now = System.currentTimeMillis();
        long expiresAt = now + config.getBuyOrderExpiryTime() * 1000L;

        BuyOrder order = new BuyOrder.Builder()
                .buyer(buyer.getUniqueId())
                .buyerName(buyer.getName())
                .itemType(type)
                .nbtData(nbtData)
                .unitPrice(unitPrice)
                .totalQuantity(quantity)
                .filledQuantity(0)
                .escrowedAmount(escrow)
                .createdAt(now)
                .expiresAt(expiresAt)
                .cancelled(false)
                .build();

        // Same asynchronous save and entity-thread follow-up as postStandingOrder, but with no
        // event, because createBuyOrder already fired it.
        SchedulerUtil.runAsync(plugin, () -> {
            int id = storage.saveBuyOrder(order);
            order.setId(id);

            SchedulerUtil.runOnEntity(plugin, buyer, () -> {
                // On a negative ID both the escrow and the listing fee are deposited back, so a
                // failed save leaves the buyer's balance unchanged.
                if (id < 0) {
                    Messages.sendMessage(buyer, "buyorder-transaction-failed");
                    if (escrow.compareTo(BigDecimal.ZERO) > 0) {
                        economy.deposit(buyer, MoneyUtil.toDouble(escrow));
                    }
                    // Refund the listing fee on DB save failure.
                    if (listingFeeCharged.compareTo(BigDecimal.ZERO) > 0) {
                        economy.deposit(buyer, MoneyUtil.toDouble(listingFeeCharged));
                        plugin.getLogger().info("[BuyOrderManager] Refunded listing fee of "
                                + listingFeeCharged + " to " + buyer.getName()
                                + " after DB save failure.");
                    }
                    return;
                }
                Messages.sendMessage(buyer, "buyorder-created",
                        "{id}", String.valueOf(id),
                        "{item}", type.name(),
                        "{price}", config.formatCurrency(unitPrice),
                        "{quantity}", String.valueOf(quantity));
            });
        });
    }

    // ── Cancel ────────────────────────────────────────────────────────────────

    public boolean cancelBuyOrder(int id, Player player) {
        // Null means storage holds no order with this ID.
        BuyOrder order = findOrderById(id, player);
        if (order == null) {
            Messages.sendMessage(player, "buyorder-not-found", "{id}", String.valueOf(id));
            return false;
        }

        // Only the order's owner or a holder of auction.admin may cancel.
        if (!order.getBuyer().equals(player.getUniqueId()) && !player.hasPermission("auction.admin")) {
            Messages.sendMessage(player, "buyorder-not-owner");
            return false;
        }

        // Cancelled and fully filled orders are both refused, and both cases use the same message
        // key.
        if (order.isCancelled()) {
            Messages.sendMessage(player, "buyorder-already-fulfilled");
            return false;
        }

        if (order.isFullyFilled()) {
            Messages.sendMessage(player, "buyorder-already-fulfilled");
            return false;
        }

        // Ensure all unclaimed fills have been claimed before cancelling. An admin's cancel of
        // another player's order leaves them in that buyer's inbox.
        List<BuyOrderFill> unclaimedFills = storage.getUnclaimedFillsByOrder(id);
        // Only the owner's own cancel claims fills first, and at least one empty slot is needed;
        // claimOrderFills may still stop early, leaving some fills unclaimed.
        if (!unclaimedFills.isEmpty() && order.getBuyer().equals(player.getUniqueId())) {
            if (player.getInventory().firstEmpty() == -1) {
                Messages.sendMessage(player, "buyorder-cancel-claim-first");
                return false;
            }
            claimOrderFills(player, id);
        }

        // Fire the pre-cancellation event before acquiring the lock.
        BuyOrderCancelledEvent event = new BuyOrderCancelledEvent(order, player);
        // The event sees the order as read before the lock, so listeners get state that may change
        // before the re-read below.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }

        java.util.concurrent.locks.ReentrantLock lock = TransactionLock.getBuyOrderLock(id);
        lock.lock();
        try {

            // Re-reading inside the lock detects a cancel or expiry that took the lock first; such
            // an order is refused here, so no refund is paid twice.
            BuyOrder freshOrder = storage.getBuyOrderById(id);
            if (freshOrder == null || freshOrder.isCancelled() || freshOrder.isFullyFilled()) {
                Messages.sendMessage(player, "buyorder-already-fulfilled");
                return false;
            }

            // Guard against a null buyer UUID from a corrupt DB row.
            if (freshOrder.getBuyer() == null) {
                plugin.getLogger().severe("[BuyOrderManager] Buy order #" + id
                        + " has null buyer UUID — possible DB corruption.");
                Messages.sendMessage(player, "buyorder-transaction-failed");
                return false;
            }

            // Mark cancelled and persist BEFORE any refund.
            freshOrder.setCancelled(true);
            // Persisting the flag first means any later cancel or expiry run re-reads a cancelled
            // order and skips its refund.
            storage.updateBuyOrder(freshOrder);

            BigDecimal refund;
            // The stored escrow is used when present; otherwise the remaining value is computed,
            // e.g. unit price 2.50 with 40 items remaining gives 100.00.
            if (freshOrder.getEscrowedAmount() != null) {
                refund = freshOrder.getEscrowedAmount();
            } else {
                refund = MoneyUtil
                        .round(freshOrder.getUnitPrice().multiply(BigDecimal.valueOf(freshOrder.getRemainingQuantity())));
            }

            // When escrow was disabled the order holds zero escrow, so no deposit happens,
            // although the message still reports the zero refund. The deposit goes through the
            // offline player, so the buyer need not be online.
            if (refund.compareTo(BigDecimal.ZERO) > 0) {
                // The refund goes to the order's buyer, also when an admin cancels the order.
                economy.deposit(Bukkit.getOfflinePlayer(freshOrder.getBuyer()), MoneyUtil.toDouble(refund));
            }

            Messages.sendMessage(player, "buyorder-cancelled",
                    "{id}", String.valueOf(id),
                    "{refund}", config.formatCurrency(refund));

        } finally {
            // Runs on every exit, the early returns included, releasing the lock and letting
            // TransactionLock drop the order's entry.
            lock.unlock();
            TransactionLock.cleanupBuyOrder(id);
        }

        return true;
    }

    // ── Query ─────────────────────────────────────────────────────────────────

    public List<BuyOrder> getActiveBuyOrders() {
        return storage.getActiveBuyOrders();
    }

    public List<BuyOrder> getActiveBuyOrdersByBuyer(Player player) {
        return storage.getActiveBuyOrdersByBuyer(player.getUniqueId());
    }

    // ── Expiration task ───────────────────────────────────────────────────────

    public void startExpirationTask() {
        // Delay and period are both 20 * 60 = 1200 ticks, one minute at 20 ticks per second;
        // expireBuyOrders runs off the main thread.
        expirationTask = SchedulerUtil.runAsyncTimer(plugin, this::expireBuyOrders, 20L * 60, 20L * 60);
    }

    public void stopExpirationTask() {
        // The null check makes stop a no-op before start or when it is called twice.
        if (expirationTask != null) {
            expirationTask.cancel();
            expirationTask = null;
        }
    }

    private void expireBuyOrders() {
        // Which orders count as expired is decided by storage; each one is then handled under its
        // own lock.
        List<BuyOrder> expired = storage.getExpiredBuyOrders();
        for (BuyOrder order : expired) {
            // This is the same per-order lock that cancelBuyOrder and claimOrderFills take, so
            // expiry cannot interleave with them on one order.
            java.util.concurrent.locks.ReentrantLock lock = TransactionLock.getBuyOrderLock(order.getId());
            lock.lock();
            try {
                // Re-fetch the order inside the lock and check cancelled BEFORE making any changes.
                BuyOrder freshOrder = storage.getBuyOrderById(order.getId());
                // If the re-fetch returns null, the copy from the expired list is used as is.
                if (freshOrder != null) {
                    order = freshOrder; // Use the on-disk state going forward
                }
                if (order.isCancelled()) {
                    continue; // Already cancelled — do not modify DB or fire events
                }
                // A fully filled order only gets its leftover escrow refunded.
                if (order.isFullyFilled()) {
                    BigDecimal leftover = order.getEscrowedAmount() != null
                            ? order.getEscrowedAmount() : BigDecimal.ZERO;
                    if (leftover.compareTo(BigDecimal.ZERO) > 0) {
                        BuyOrder refundOrder = order;
                        // The deposit is scheduled on the main thread while the loop continues; a
                        // failed deposit is only logged.
                        SchedulerUtil.runSync(plugin, () -> {
                            if (!economy.deposit(Bukkit.getOfflinePlayer(refundOrder.getBuyer()),
                                    MoneyUtil.toDouble(leftover))) {
                                plugin.getLogger().severe("[BuyOrderManager] CRITICAL: Failed to refund escrow for order #"
                                        + refundOrder.getId());
                            }
                        });
                        // Clear the stored escrow.
                        storage.updateBuyOrderEscrow(order.getId(), BigDecimal.ZERO);
                        plugin.getLogger().info("[BuyOrderManager] Refunded leftover escrow of " + leftover
                                + " to " + order.getBuyerName()
                                + " (order #" + order.getId() + " fully filled, expired)");
                    }
                    continue; // fully filled — no further work needed
                }

                // Persist the cancelled state before refunding.
                order.setCancelled(true);
                storage.updateBuyOrder(order);

                BigDecimal refund;
                if (order.getEscrowedAmount() != null) {
                    refund = order.getEscrowedAmount();
                } else {
                    refund = MoneyUtil
                            .round(order.getUnitPrice().multiply(BigDecimal.valueOf(order.getRemainingQuantity())));
                }

                // A zero refund, such as an order saved without escrow, skips the deposit; the
                // buyer is still notified below.
                if (refund.compareTo(BigDecimal.ZERO) > 0) {
                    BuyOrder refundOrder = order;
                    SchedulerUtil.runSync(plugin, () -> {
                        if (!economy.deposit(Bukkit.getOfflinePlayer(refundOrder.getBuyer()),
                                MoneyUtil.toDouble(refund))) {
                            plugin.getLogger().severe("[BuyOrderManager] CRITICAL: Failed to refund escrow for order #"
                                    + refundOrder.getId());
                        }
                    });
                }

                // Notify online buyer via entity thread (folia check)
                Player online = Bukkit.getPlayer(order.getBuyer());
                // Only online buyers get a message, sent on their entity thread; offline buyers
                // are refunded without one.
                if (online != null && online.isOnline()) {
                    BuyOrder finalOrder = order;
                    SchedulerUtil.runOnEntity(plugin, online, () -> {
                        Messages.sendMessage(online, "buyorder-expired",
                                "{id}", String.valueOf(finalOrder.getId()),
                                "{refund}", config.formatCurrency(refund));
                    });
                }
            } finally {
                lock.unlock();
                // Runs whether the order was handled or skipped by continue, so the lock is always
                // released.
                TransactionLock.cleanupBuyOrder(order.getId());
            }
        }
    }

    // ── Fulfillment ───────────────────────────────────────────────────────────

    /**
     * @deprecated This method does nothing when called.
     */
    @Deprecated
    public void checkAndFulfillBuyOrders(Auction auction) {
        // No-op.
    }

    // ── Buy Order Inbox ───────────────────────────────────────────────────────

    /**
     * Move all unclaimed fill items for a specific order into the player's inventory.
     * Splits large quantities into properly-sized stacks per item type.
     *
     * @param player  the online player claiming their fills
     * @param orderId the buy order ID whose fills should be claimed
     * @return total number of items delivered
     */
    public int claimOrderFills(Player player, int orderId) {
        // Check inventory space before claiming.
        if (plugin.getAuctionConfig().isStrictInventoryEnforcement()
                && player.getInventory().firstEmpty() == -1) {
            // The strict up-front check applies only with strict enforcement on; without it the
            // loop below still stops once the inventory has no empty slot.
            Messages.sendMessage(player, "buyorder-inbox-no-space");
            return 0;
        }

        // Fills are read before the lock; markBuyOrderFillClaimed is what keeps a fill from being
        // delivered twice if another claim races ahead.
        List<BuyOrderFill> fills = storage.getUnclaimedFillsByOrder(orderId);
        if (fills.isEmpty())
            return 0;

        java.util.concurrent.locks.ReentrantLock lock = TransactionLock.getBuyOrderLock(orderId);
        // The same per-order lock as cancel and expiry serialises claims on one order.
        lock.lock();
        int totalClaimed = 0;
        try {
            for (BuyOrderFill fill : fills) {
                // Checked before each fill because earlier stacks can fill the inventory; fills
                // left after the break stay unclaimed for a later claim.
                if (player.getInventory().firstEmpty() == -1) {
                    Messages.sendMessage(player, "buyorder-inbox-no-space");
                    break;
                }

                // Mark claimed before giving items to prevent double-claim.
                if (!storage.markBuyOrderFillClaimed(fill.getId()))
                    continue;

                // Split into max-stack-size chunks per item's own stack cap.
                int remaining = fill.getFillQuantity();
                // Example: a fill of 150 with a max stack of 64 is handed out as 64, 64 and 22.
                int maxStack = fill.getItem().getMaxStackSize();
                while (remaining > 0) {
                    int give = Math.min(remaining, maxStack);
                    ItemStack stack = fill.getItem().clone();
                    stack.setAmount(give);
                    // addItem returns whatever did not fit; because the fill is already marked
                    // claimed, those leftovers go to the mailbox rather than being dropped.
                    java.util.Map<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
                    if (!overflow.isEmpty()) {
                        for (ItemStack leftover : overflow.values()) {
                            plugin.getMailboxManager().sendToMailbox(player.getUniqueId(),
                                    leftover, fill.getItem().getType().name(), "buyorder-claim-overflow");
                        }
                    }
                    remaining -= give;
                }
                // The full fill quantity is counted, including anything sent to the mailbox.
                totalClaimed += fill.getFillQuantity();
            }
        } finally {
            lock.unlock();
            TransactionLock.cleanupBuyOrder(orderId);
        }

        if (totalClaimed > 0) {
            Messages.sendMessage(player, "buyorder-inbox-claimed", "{qty}", String.valueOf(totalClaimed));
        }
        return totalClaimed;
    }

    /**
     * Claim ALL unclaimed buy order fills for a player across every order.
     * Splits large quantities into properly-sized stacks per item type.
     *
     * @param player the online player claiming their fills
     * @return total number of items delivered across all orders
     */
    public int claimAllFills(Player player) {
        // Covers fills from every order of this player; here only markBuyOrderFillClaimed keeps a
        // fill from being delivered twice, and an empty list gets its own message.
        List<BuyOrderFill> allFills = storage.getUnclaimedFills(player.getUniqueId());
        if (allFills.isEmpty()) {
            Messages.sendMessage(player, "buyorder-inbox-empty");
            return 0;
        }

        int totalClaimed = 0;
        for (BuyOrderFill fill : allFills) {
            if (player.getInventory().firstEmpty() == -1) {
                Messages.sendMessage(player, "buyorder-inbox-no-space");
                break;
            }

            // Mark claimed BEFORE giving items (same double-claim guard as claimOrderFills).
            if (!storage.markBuyOrderFillClaimed(fill.getId()))
                continue;

            // Stacks are split exactly as in claimOrderFills, with overflow sent to the mailbox.
            int remaining = fill.getFillQuantity();
            int maxStack = fill.getItem().getMaxStackSize();
            while (remaining > 0) {
                int give = Math.min(remaining, maxStack);
                ItemStack stack = fill.getItem().clone();
                stack.setAmount(give);
                java.util.Map<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
                if (!overflow.isEmpty()) {
                    for (ItemStack leftover : overflow.values()) {
                        plugin.getMailboxManager().sendToMailbox(player.getUniqueId(),
                                leftover, fill.getItem().getType().name(), "buyorder-claim-overflow");
                    }
                }
                remaining -= give;
            }
            // Includes the overflow sent to the mailbox, so the reported total can exceed what
            // reached the inventory.
            totalClaimed += fill.getFillQuantity();
        }

        if (totalClaimed > 0) {
            Messages.sendMessage(player, "buyorder-inbox-claimed-all", "{qty}", String.valueOf(totalClaimed));
        }
        return totalClaimed;
    }

    /**
     * Asynchronously check if the player has unclaimed buy order fills and notify
     * them.
     */
    public void checkAndNotifyFills(Player player) {
        // The count is read off the main thread; the message is sent only when the count is above
        // zero.
        SchedulerUtil.runAsync(plugin, () -> {
            int count = storage.getUnclaimedFillCount(player.getUniqueId());
            if (count > 0) {
                SchedulerUtil.runOnEntity(plugin, player, () -> {
                    // The player may have left between the read and this task, so offline players
                    // are skipped.
                    if (!player.isOnline())
                        return;
                    Messages.sendMessage(player, "buyorder-fills-waiting", "{qty}", String.valueOf(count));
                });
            }
        });
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    /**
     * Finds a buy order by ID via a direct DB lookup.
     */
    private BuyOrder findOrderById(int id, Player player) {
        // Returns null when storage has no order with the given ID.
        return storage.getBuyOrderById(id);
    }
}
