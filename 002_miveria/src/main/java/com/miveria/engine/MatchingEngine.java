package com.miveria.engine;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.Messages;
import com.miveria.economy.CategoryEconomyRouter;
import com.miveria.economy.EconomyProvider;
import com.miveria.event.BuyOrderMatchedEvent;
import com.miveria.model.Auction;
import com.miveria.model.AuctionCategory;
import com.miveria.model.AuctionStatus;
import com.miveria.model.BuyOrder;
import com.miveria.model.PriceHistory;
import com.miveria.storage.StorageProvider;
import com.miveria.util.ItemSerializer;
import com.miveria.util.MoneyUtil;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TransactionLock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * MatchingEngine — matches sell offers against buy orders and buy orders
 * against active auctions.
 *
 * -----------------------------------------------------------
 * SELL ORDER  →  matchSellOrder()
 * -----------------------------------------------------------
 * Two phases:
 *   Phase 1 (async): fetch candidate buy orders from DB and snapshot them.
 *   Phase 2 (under per-order lock): atomic DB update to increment filledQuantity, then
 *             execute economy + inventory delivery.
 *
 * Flow per candidate fill iteration:
 *   1. Acquire per-order lock (TransactionLock.getBuyOrderLock).
 *   2. Atomic DB fill; if it fails → skip to next candidate.
 *   3. Without escrow: charge the buyer for the fill.
 *   4. Seller deposited: fillQty × sellerAskUnitPrice minus tax.
 *   5. Seller's inventory checked; a failure here or in 4 reverses the fill (and the charge).
 *   6. Refund (buyerMaxUnitPrice - sellerAskUnitPrice) × fillQty to the buyer, fillQty items removed.
 *   7. Fill saved for inbox delivery, event fired, price history logged.
 *   8. Remaining escrow refunded if the order is fully filled.
 *   9. Buyer and seller notified.
 *  10. Release lock + cleanup.
 *
 * -----------------------------------------------------------
 * BUY ORDER  →  matchBuyOrder()
 * -----------------------------------------------------------
 * Checks for existing active auctions that the buyer might want:
 *   1. Search active auctions by material + maxUnitPrice, excluding the buyer's own.
 *   2. For each auction: buy it fully or partially.
 *   3. Escrow debited per fill.
 *
 * -----------------------------------------------------------
 * Architecture notes
 * -----------------------------------------------------------
 * - All async DB work runs via SchedulerUtil.runAsync() to avoid blocking
 *   the server tick thread.
 */
public class MatchingEngine {

    private final AuctionHousePlugin plugin;
    private final AuctionConfig config;
    private final StorageProvider storage;

    public MatchingEngine(AuctionHousePlugin plugin) {
        this.plugin  = plugin;
        this.config  = plugin.getAuctionConfig();
        this.storage = plugin.getStorage();
    }

    // ============================================================================
    // SELL-SIDE MATCHING
    // ============================================================================

    /**
     * Entry point: a seller wants to sell {@code item} at {@code unitAsk} per
     * unit. Quantity available is {@code quantity}.
     *
     * The candidate lookup runs async; the fills and the {@code callback} run on
     * the seller's entity scheduler. If the buy order module is disabled, the
     * callback runs immediately on the calling thread.
     *
     * @param seller   The selling player (for economy/inventory operations).
     * @param item     The item stack to match.
     * @param unitAsk  The seller's asking price per unit.
     * @param quantity Number of items the seller is offering.
     * @param callback Receives the MatchResult.
     */
    public void matchSellOrder(Player seller, ItemStack item, BigDecimal unitAsk,
                               int quantity, Consumer<MatchResult> callback) {
        // When the module is off, nothing is matched and the callback runs on the calling thread
        // before this method returns.
        if (!config.isModuleEnabled("buyorders")) {
            callback.accept(MatchResult.builder()
                    .quantityMatched(0)
                    .quantityRemaining(quantity)
                    .build());
            return;
        }

        // Extract material once on calling thread
        Material material = item.getType();

        // Run candidate search async, then execute fills on the seller's thread
        SchedulerUtil.runAsync(plugin, () -> {
            // Phase 1: snapshot candidate buy orders (async DB read — no per-order locking here, safe for reads)
            List<BuyOrder> candidates = storage.getMatchingBuyOrdersForSeller(material, unitAsk);

            // Phase 2: execute economy + inventory fills on seller's region thread (Folia-safe)
            SchedulerUtil.runOnEntity(plugin, seller, () -> {
                // The seller may log off between the async lookup and this task; the full quantity
                // is then reported as unmatched with no money moved.
                if (!seller.isOnline()) {
                    callback.accept(MatchResult.builder()
                            .quantityMatched(0)
                            .quantityRemaining(quantity)
                            .build());
                    return;
                }
                callback.accept(executeSellFills(seller, item, unitAsk, quantity, candidates));
            });
        });
    }

    private MatchResult executeSellFills(Player seller, ItemStack item, BigDecimal unitAsk,
                                          int totalQty, List<BuyOrder> candidates) {
        // The return value is discarded; each fill resolves its provider through resolveEconomy at
        // the point of use.
        plugin.getEconomyProvider();
        BigDecimal taxRate = BigDecimal.valueOf(config.getSalesTax());
        boolean taxEnabled = config.isTaxEnabled();

        int remaining = totalQty;
        BigDecimal totalEarned = BigDecimal.ZERO;
        List<Integer> filledOrderIds = new ArrayList<>();

        for (BuyOrder order : candidates) {
            if (remaining <= 0) break;

            // ── Null guard — skip records with missing buyer UUID (corrupted DB rows) ──
            if (order.getBuyer() == null) {
                plugin.getLogger().warning("[MatchingEngine] Skipping buy order #" + order.getId()
                        + " — null buyer UUID (corrupted DB row).");
                continue;
            }

            // Skip own orders
            if (order.getBuyer().equals(seller.getUniqueId())) continue;
            // Skip mismatched items
            if (order.getItemType() != item.getType()) continue;
            // Skip if NBT matching enabled but data differs
            if (config.isNbtMatchingEnabled() && order.getNbtData() != null) {
                try {
                    ItemStack storedItem = ItemSerializer.deserialize(order.getNbtData());
                    if (storedItem == null || !storedItem.isSimilar(item)) continue;
                } catch (Exception e) {
                    plugin.getLogger().warning("[MatchingEngine] Corrupt NBT data on buy order #"
                            + order.getId() + ": " + e.getMessage());
                    continue;
                }
            }

            // Capped by both what the seller still offers and what the order still wants, e.g. 40
            // left to sell against an order with 25 open gives 25.
            int fillQty = Math.min(remaining, order.getRemainingQuantity());
            if (fillQty <= 0) continue;

            // ── Per-order lock (prevents concurrent filling of the same order) ──
            ReentrantLock lock = TransactionLock.getBuyOrderLock(order.getId());
            // The lock is taken after the filters, so skipped candidates never lock; every path
            // past here, including each continue, unlocks and cleans up in the finally block.
            lock.lock();
            try {
                // The buyer is charged at the order's own unit price, while the seller is paid at
                // unitAsk; the gap is the escrow refund below.
                BigDecimal orderUnitPrice = order.getUnitPrice();

                // Calculate costs
                BigDecimal costThisFill = MoneyUtil.round(orderUnitPrice.multiply(BigDecimal.valueOf(fillQty)));

                // ── Atomic DB fill (race-safe) ────────────────────────────────
                if (!storage.atomicFillBuyOrder(order.getId(), fillQty, MoneyUtil.toDouble(costThisFill))) {
                    // Fill rejected — e.g. order already filled by a concurrent operation
                    continue;
                }

                // ── Update escrow tracking ────────────────────────────────────
                // Get current escrow from DB (should now be reduced by the fill)
                BuyOrder refreshed = storage.getBuyOrderById(order.getId());
                BigDecimal currentEscrow = refreshed != null && refreshed.getEscrowedAmount() != null
                        ? refreshed.getEscrowedAmount() : BigDecimal.ZERO;
                // Only the in-memory copy is updated; the fully-filled check below reads the
                // escrow again from storage.
                order.setEscrowedAmount(currentEscrow);
                // Filled quantity after this fill, counting fills other sellers made since the snapshot
                int filledNow = refreshed != null ? refreshed.getFilledQuantity() : order.getFilledQuantity() + fillQty;

                // ── Buyer charge for non-escrow mode ────────────────────────
                // When buyorder-escrow-enabled is false, the buyer was never charged at
                // creation, so they are charged here before the seller is credited.
                if (!config.isBuyOrderEscrowEnabled()) {
                    EconomyProvider buyerEconomy = resolveEconomy(null);
                    boolean buyerCharged = buyerEconomy != null && buyerEconomy.withdraw(
                            Bukkit.getOfflinePlayer(order.getBuyer()),
                            MoneyUtil.toDouble(costThisFill));
                    if (!buyerCharged) {
                        // Buyer can't afford — reverse the DB fill we already committed
                        plugin.getLogger().severe("[MatchingEngine] NO-ESCROW: Failed to charge buyer "
                                + order.getBuyerName() + " for " + costThisFill
                                + " on order #" + order.getId()
                                + ". Reversing fill.");
                        // The fill is undone in storage before moving on, so the order keeps its
                        // open quantity for other sellers.
                        storage.atomicUnfillBuyOrder(order.getId(), fillQty, costThisFill);
                        continue;
                    }
                }

                // Calculate seller net proceeds
                BigDecimal sellerGross = MoneyUtil.round(unitAsk.multiply(BigDecimal.valueOf(fillQty)));
                BigDecimal tax = taxEnabled
                        ? MoneyUtil.tax(sellerGross, taxRate)
                        : BigDecimal.ZERO;
                // Net is gross minus tax, e.g. 10 units at 2.50 gives a gross of 25.00, and a 5%
                // tax leaves 23.75.
                BigDecimal sellerNet = MoneyUtil.sellerReceives(sellerGross, tax);

                // ── Pay the seller ───────────────────────────────────────────
                EconomyProvider routedEconomy = resolveEconomy(null);
                if (routedEconomy == null) {
                    plugin.getLogger().severe("[MatchingEngine] Economy provider is null — cannot process fill for order #" + order.getId() + ". Skipping.");
                    // The DB fill is reversed; without an economy no buyer charge was made above.
                    storage.atomicUnfillBuyOrder(order.getId(), fillQty, costThisFill);
                    continue;
                }

                boolean sellerPaid = routedEconomy.deposit(Bukkit.getOfflinePlayer(seller.getUniqueId()), MoneyUtil.toDouble(sellerNet));

                // ── Handle economy deposit failure — abort fill, reverse DB ──
                if (!sellerPaid) {
                    plugin.getLogger().severe("[MatchingEngine] ECONOMY FAILURE: Failed to deposit " + sellerNet
                            + " to seller " + seller.getName() + " (UUID=" + seller.getUniqueId()
                            + ") for buy order #" + order.getId() + ", fillQty=" + fillQty
                            + ". Aborting fill — reversing DB fill and refunding buyer escrow.");
                    // Reverse the atomic DB fill
                    storage.atomicUnfillBuyOrder(order.getId(), fillQty, costThisFill);
                    // The unfill puts escrow back; without escrow the buyer's charge is refunded
                    if (!config.isBuyOrderEscrowEnabled() && order.getBuyer() != null) {
                        BigDecimal escrowRefund = MoneyUtil.round(order.getUnitPrice().multiply(BigDecimal.valueOf(fillQty)));
                        EconomyProvider buyerEconomy = resolveEconomy(null);
                        if (buyerEconomy == null) {
                            plugin.getLogger().severe("[MatchingEngine] Economy provider is null — cannot refund escrow of " + escrowRefund
                                    + " to player " + order.getBuyerName() + " (order #" + order.getId() + "). Manual recovery required!");
                        } else {
                            boolean refunded = buyerEconomy.deposit(Bukkit.getOfflinePlayer(order.getBuyer()), MoneyUtil.toDouble(escrowRefund));
                            if (!refunded) {
                                plugin.getLogger().severe("[MatchingEngine] CRITICAL: Failed to refund escrow of " + escrowRefund
                                        + " to player " + order.getBuyerName() + " (order #" + order.getId() + "). Manual recovery required!");
                            }
                        }
                    }
                    continue; // Try next candidate.
                }

                // ── Validate seller actually owns the items ──────────────────
                int sellerHas = countAvailable(seller, item);
                // Payment happens before this check, so a shortfall has to undo both the DB fill
                // and the seller deposit.
                if (sellerHas < fillQty) {
                    plugin.getLogger().severe("[MatchingEngine] INVENTORY DESYNC: Seller " + seller.getName()
                            + " has " + sellerHas + " of " + item.getType() + " but fill needs " + fillQty
                            + ". Aborting fill — reversing DB fill, seller payment, refunding buyer.");
                    // Reverse the atomic DB fill
                    storage.atomicUnfillBuyOrder(order.getId(), fillQty, costThisFill);
                    // Reverse the seller payment
                    routedEconomy.withdraw(Bukkit.getOfflinePlayer(seller.getUniqueId()), MoneyUtil.toDouble(sellerNet));
                    // The unfill puts escrow back; without escrow the buyer's charge is refunded
                    if (!config.isBuyOrderEscrowEnabled() && order.getBuyer() != null) {
                        BigDecimal escrowRefund = MoneyUtil.round(order.getUnitPrice().multiply(BigDecimal.valueOf(fillQty)));
                        EconomyProvider buyerEconomy = resolveEconomy(null);
                        if (buyerEconomy == null) {
                            plugin.getLogger().severe("[MatchingEngine] Economy provider is null — cannot refund escrow of " + escrowRefund
                                    + " to player " + order.getBuyerName() + " (order #" + order.getId() + "). Manual recovery required!");
                        } else {
                            boolean refunded = buyerEconomy.deposit(Bukkit.getOfflinePlayer(order.getBuyer()), MoneyUtil.toDouble(escrowRefund));
                            if (!refunded) {
                                plugin.getLogger().severe("[MatchingEngine] CRITICAL: Failed to refund escrow of " + escrowRefund
                                        + " to player " + order.getBuyerName() + " (order #" + order.getId() + "). Manual recovery required!");
                            }
                        }
                    }
                    continue; // Try next candidate.
                }

                // ── Issue partial refund to buyer if unitPrice > unitAsk ─────
                // The buyer paid the full order unit price (pre-charged as escrow, or charged
                // costThisFill above) and gets the difference back once the fill has gone through.
                BigDecimal refundPerUnit = orderUnitPrice.subtract(unitAsk);
                // When the ask equals the order price there is nothing to refund; the candidate
                // query uses unitAsk, so a lower order price is not expected here.
                if (refundPerUnit.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal refund = MoneyUtil.round(refundPerUnit.multiply(BigDecimal.valueOf(fillQty)));
                    EconomyProvider buyerEconomy = resolveEconomy(null);
                    if (buyerEconomy == null) {
                        plugin.getLogger().severe("[MatchingEngine] Economy provider is null — cannot refund escrow difference to buyer "
                                + order.getBuyerName() + " (order #" + order.getId() + "). Manual recovery required!");
                    } else {
                        boolean refunded = buyerEconomy.deposit(Bukkit.getOfflinePlayer(order.getBuyer()), MoneyUtil.toDouble(refund));
                        if (!refunded) {
                            plugin.getLogger().severe("[MatchingEngine] CRITICAL: Failed to refund escrow of " + refund
                                    + " to player " + order.getBuyerName() + " (order #" + order.getId() + "). Manual recovery required!");
                        }
                    }
                }

                // ── Remove items from seller's inventory ─────────────────────
                removeFromInventory(seller, item, fillQty);

                // ── Deliver items to the buy order holder's inbox ─────────────
                ItemStack toDeliver = item.clone();
                // Only one unit is stored as the item template; the delivered count travels
                // separately as fillQty.
                toDeliver.setAmount(1);
                storage.saveBuyOrderFill(order.getId(), order.getBuyer(), toDeliver, fillQty,
                        seller.getUniqueId(), seller.getName(), unitAsk);

                // Fire the BuyOrderMatchedEvent so other plugins/listeners can react
                BuyOrderMatchedEvent fillEvent = new BuyOrderMatchedEvent(
                        order, seller.getUniqueId(), seller.getName(), fillQty, unitAsk);
                Bukkit.getPluginManager().callEvent(fillEvent);

                // Log to price history
                double priceForHistory = MoneyUtil.toDouble(unitAsk);
                String historyKey = PriceHistory.keyFromItem(item);
                SchedulerUtil.runAsync(plugin, () -> storage.savePriceHistory(
                        new PriceHistory(item.getType(), historyKey, priceForHistory, System.currentTimeMillis())));

                // Check if buy order is fully filled
                if (filledNow >= order.getTotalQuantity() && order.getBuyer() != null) {
                    // Buy order fully fulfilled — refund any remaining escrow to the buyer
                    BuyOrder freshOrder = storage.getBuyOrderById(order.getId());
                    if (freshOrder != null) {
                        BigDecimal remainingEscrow = freshOrder.getEscrowedAmount();
                        if (remainingEscrow != null && remainingEscrow.compareTo(BigDecimal.ZERO) > 0) {
                            EconomyProvider buyerEco = resolveEconomy(null);
                            if (buyerEco == null) {
                                plugin.getLogger().severe("[MatchingEngine] Economy provider is null — cannot refund escrow of " + remainingEscrow
                                        + " to player " + order.getBuyerName() + " (order #" + order.getId() + "). Manual recovery required!");
                            } else {
                                boolean refunded = buyerEco.deposit(Bukkit.getOfflinePlayer(order.getBuyer()), MoneyUtil.toDouble(remainingEscrow));
                                if (!refunded) {
                                    plugin.getLogger().severe("[MatchingEngine] CRITICAL: Failed to refund escrow of " + remainingEscrow
                                            + " to player " + order.getBuyerName() + " (order #" + order.getId() + "). Manual recovery required!");
                                } else {
                                    plugin.getLogger().info("[MatchingEngine] Auto-refunded remaining escrow of " + remainingEscrow
                                            + " to " + order.getBuyerName() + " (order #" + order.getId() + " fully filled)");
                                    // Escrow is zeroed in storage only once it was refunded.
                                    storage.updateBuyOrderEscrow(order.getId(), BigDecimal.ZERO);
                                }
                            }
                        }
                    }
                }

                // Notify connected buyer
                Player buyerOnline = Bukkit.getPlayer(order.getBuyer());
                if (buyerOnline != null && buyerOnline.isOnline()) {
                    Messages.sendMessage(buyerOnline, "buyorder-partial-fill",
                            "{id}", String.valueOf(order.getId()),
                            "{filled}", String.valueOf(filledNow),
                            "{total}", String.valueOf(order.getTotalQuantity()));
                    if (filledNow >= order.getTotalQuantity()) {
                        Messages.sendMessage(buyerOnline, "buyorder-fulfilled",
                                "{item}", order.getItemType().name(),
                                "{price}", config.formatCurrency(MoneyUtil.toDouble(unitAsk)));
                    }
                    Messages.sendMessage(buyerOnline, "buyorder-inbox-notify");
                }

                // Notify seller and count this fill
                String buyerDisplayName = order.getBuyerName() != null ? order.getBuyerName() : "Unknown";
                Messages.sendMessage(seller, "buyorder-seller-notified",
                        "{item}", order.getItemType().name(),
                        "{price}", config.formatCurrency(MoneyUtil.toDouble(unitAsk)),
                        "{buyer}", buyerDisplayName);

                // The totals change only after every step of the fill has succeeded; every earlier
                // continue leaves them as they were.
                remaining -= fillQty;
                totalEarned = totalEarned.add(sellerNet);
                filledOrderIds.add(order.getId());

            } finally {
                lock.unlock();
                // Cleanup runs on every path, including each continue inside the try block.
                TransactionLock.cleanupBuyOrder(order.getId());
            }
        }

        return MatchResult.builder()
                .quantityMatched(totalQty - remaining)
                .quantityRemaining(remaining)
                .moneyReceived(totalEarned)
                .matchedOrderIds(filledOrderIds)
                .build();
    }

    // ============================================================================
    // BUY-SIDE MATCHING
    // ============================================================================

    /**
     * Entry point: a buyer wants to buy {@code quantity} units of {@code material}
     * at up to {@code unitPrice} per unit, with {@code escrowTotal} reserved.
     *
     * The auction lookup runs async; the fills and the {@code callback} run on
     * the buyer's entity scheduler. If the buy order module is disabled, the
     * callback runs immediately on the calling thread.
     *
     * @param buyer      The buying player.
     * @param material   The item type.
     * @param nbtData    Optional NBT fingerprint (not used for matching here).
     * @param unitPrice  Maximum price per unit the buyer will pay.
     * @param quantity   Total units desired.
     * @param escrowTotal Total money in escrow.
     * @param callback   Receives the MatchResult.
     */
    public void matchBuyOrder(Player buyer, Material material, String nbtData,
                               BigDecimal unitPrice, int quantity, BigDecimal escrowTotal,
                               Consumer<MatchResult> callback) {
        // With the module off, the whole quantity and escrow are reported back untouched, on the
        // calling thread.
        if (!config.isModuleEnabled("buyorders")) {
            callback.accept(MatchResult.builder()
                    .quantityRemaining(quantity)
                    .escrowRemaining(escrowTotal)
                    .build());
            return;
        }

        SchedulerUtil.runAsync(plugin, () -> {
            // Find active auctions matching {material, maxPrice} — async DB read
            List<Auction> candidates = storage.getAuctionsByMaterialAndMaxPrice(
                    material.name(), MoneyUtil.toDouble(unitPrice))
                    .stream()
                    .filter(a -> !a.getSeller().equals(buyer.getUniqueId())) // exclude own auctions
                    .toList();

            // Execute fills on buyer's region thread (Folia-safe)
            SchedulerUtil.runOnEntity(plugin, buyer, () -> {
                if (!buyer.isOnline()) {
                    callback.accept(MatchResult.builder()
                            .quantityRemaining(quantity)
                            .escrowRemaining(escrowTotal)
                            .build());
                    return;
                }
                callback.accept(executeBuyFills(buyer, unitPrice, quantity, escrowTotal, candidates));
            });
        });
    }

    private MatchResult executeBuyFills(Player buyer, BigDecimal maxUnitPrice,
                                         int totalQty, BigDecimal escrow, List<Auction> candidates) {
        int remaining = totalQty;
        BigDecimal escrowLeft = escrow;
        BigDecimal spent = BigDecimal.ZERO;
        List<Integer> filledIds = new ArrayList<>();

        for (Auction auction : candidates) {
            if (remaining <= 0) break;
            if (auction.getStatus() != AuctionStatus.ACTIVE) continue;

            // Max qty we can take from this auction
            int auctionAvailable = Math.max(1, auction.getQuantity());
            int fillQty = Math.min(remaining, auctionAvailable);

            // Attempt to buy this auction (full or partial)
            boolean success;
            // Taking everything the auction holds uses the plain purchase; anything less goes
            // through the partial purchase.
            if (fillQty >= auctionAvailable) {
                success = plugin.getAuctionManager().buyAuction(auction.getId(), buyer);
            } else {
                success = plugin.getAuctionManager().buyPartialAuction(auction.getId(), buyer, fillQty);
            }

            if (success) {
                // The unit cost comes from the auction's total price spread over its quantity,
                // e.g. 100.00 for 8 units gives 12.50 each, so 3 units cost 37.50.
                BigDecimal unitCost = MoneyUtil.unitPrice(MoneyUtil.of(auction.getPrice()), auctionAvailable);
                BigDecimal cost = MoneyUtil.round(unitCost.multiply(BigDecimal.valueOf(fillQty)));
                // Escrow left never goes below zero, even if the fills cost more than the escrow
                // held.
                escrowLeft = escrowLeft.subtract(cost).max(BigDecimal.ZERO);
                spent = spent.add(cost);
                remaining -= fillQty;
                filledIds.add(auction.getId());
            }
        }

        return MatchResult.builder()
                .quantityMatched(totalQty - remaining)
                .quantityRemaining(remaining)
                .moneySpent(spent)
                .escrowRemaining(escrowLeft)
                .matchedOrderIds(filledIds)
                .build();
    }

    // ============================================================================
    // Helper — Category-aware economy resolution
    // ============================================================================
    // Returns the category's provider when a category is given and the economy
    // is a CategoryEconomyRouter; otherwise the plugin's economy provider.

    private EconomyProvider resolveEconomy(AuctionCategory category) {
        EconomyProvider eco = plugin.getEconomyProvider();
        // Only a non-null category together with a CategoryEconomyRouter provider selects a
        // per-category provider; every call in this class passes null.
        if (category != null && eco instanceof CategoryEconomyRouter router) {
            return router.getProviderFor(category);
        }
        return eco;
    }

    // ============================================================================
    // Inventory helpers
    // ============================================================================

    /**
     * Counts the number of matching items in the seller's inventory.
     * Uses ItemStack.isSimilar() which ignores amount but compares type + meta.
     */
    private static int countAvailable(Player player, ItemStack template) {
        int count = 0;
        // Only storage slots are counted, so any slots outside them are left out.
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.isSimilar(template)) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    /**
     * Removes {@code amount} copies of {@code template} from the player's inventory.
     * Prioritises the held item first, then scans other slots.
     */
    private static void removeFromInventory(Player seller, ItemStack template, int amount) {
        int remaining = amount;

        // First pass: check hotbar held item (cheapest removal)
        int heldSlot = seller.getInventory().getHeldItemSlot();
        ItemStack held = seller.getInventory().getItem(heldSlot);
        // The held stack is emptied before other slots; a stack left at zero is set to null
        // instead of keeping an amount of 0.
        if (held != null && held.isSimilar(template)) {
            int take = Math.min(remaining, held.getAmount());
            remaining -= take;
            int newAmt = held.getAmount() - take;
            if (newAmt == 0) {
                seller.getInventory().setItem(heldSlot, null);
            } else {
                held.setAmount(newAmt);
            }
        }

        // Second pass: scan all other slots
        if (remaining > 0) {
            // Use Bukkit's removeItem (handles quantity aggregation across slots)
            ItemStack dummy = template.clone();
            dummy.setAmount(remaining);
            // Whatever removeItem cannot remove is dropped; this method does not report a
            // shortfall, so callers must check the count first.
            seller.getInventory().removeItem(dummy);
        }
    }
}
