/*
 * Runs the whole life of a listing: creation, bulk creation, cancellation by owner or admin, full
 * and partial purchase, and read-only queries. Creating a listing validates the seller and item,
 * takes the items from the inventory, charges the listing fee, fires a cancellable event, saves
 * the listing, then stamps the new id into the item's persistent data. Buying and cancelling both
 * take TransactionLock's per-auction lock and change the stored status atomically before any money
 * or items move. Every later failure rolls back what was already done. After each successful
 * create, cancel or purchase through these methods, the short-lived cache of active auctions is
 * cleared.
 */
package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.Messages;
import com.miveria.economy.CategoryEconomyRouter;
import com.miveria.economy.EconomyProvider;
import com.miveria.event.AuctionBoughtEvent;
import com.miveria.event.AuctionCancelledEvent;
import com.miveria.event.AuctionCreatedEvent;
import com.miveria.event.MarketEvent;
import com.miveria.model.Auction;
import com.miveria.model.AuctionCategory;
import com.miveria.model.AuctionStatus;
import com.miveria.model.PriceHistory;
import com.miveria.storage.StorageProvider;
import com.miveria.util.CategoryUtil;
import com.miveria.util.ItemNameUtil;
import com.miveria.util.MoneyUtil;
import com.miveria.util.TransactionLock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps no lock of its own. Buy, partial buy and cancel on one id all go through TransactionLock's
 * per-id lock and a storage-level atomic status call, so a second caller waits for the lock and
 * still gets false from storage if the status has already moved.
 */
public class AuctionManager {

    /**
     * These references are read once in the constructor, so this instance never sees a provider
     * the plugin swaps in later. refundAllBidders is the exception: it asks the plugin for the
     * economy again.
     */
    private final AuctionHousePlugin plugin;
    private final AuctionConfig config;
    private final StorageProvider storage;
    private final EconomyProvider economy;

    /** Short-lived cache for active auctions list (3 seconds, thread-safe) */
    private static final long ACTIVE_AUCTIONS_CACHE_TTL_MS = 3000;
    /**
     * A null value means no cache, and a fresh load from storage is needed. The list held here is
     * the one storage returned, and callers only ever receive copies of it.
     */
    private volatile List<Auction> cachedActiveAuctions;
    /**
     * Time in milliseconds of the last fill. It is compared with the TTL in getActiveAuctions.
     */
    private volatile long cachedActiveAuctionsAt;

    /**
     * The plugin's config, storage and economy provider must already exist when this is
     * constructed, because they are read only here.
     */
    public AuctionManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getAuctionConfig();
        this.storage = plugin.getStorage();
        this.economy = plugin.getEconomyProvider();
    }

    /** Invalidate the active-auctions cache (call after create/cancel/buy). */
    public void invalidateActiveAuctionsCache() {
        // Clearing the list alone is enough. getActiveAuctions treats null as a miss whatever the
        // timestamp says.
        this.cachedActiveAuctions = null;
    }

    // ──────────────────────────────────────────────
    // Create Auction
    // ──────────────────────────────────────────────

    public Auction createAuction(Player seller, ItemStack item, double price, int amount,
                                  String auctionType) {
        // A duration of 0 means the seller's configured expiry time is used (see the duration
        // choice in createAuctionInternal).
        return createAuction(seller, item, price, amount, auctionType, 0);
    }

    /**
     * Chooses between two listing shapes. With bulk stacking on and amount above 1, a one-unit
     * template is listed with quantity = amount. Otherwise, one stack of the given amount is
     * listed with quantity 1. For amount 64 that gives item amount 1 × quantity 64, or item amount
     * 64 × quantity 1, so 64 units are taken from the inventory either way.
     */
    public Auction createAuction(Player seller, ItemStack item, double price, int amount,
                                  String auctionType, long auctionDurationSec) {

        if (config.isBulkStackingEnabled() && amount > 1) {
            // Cloning keeps the caller's stack unchanged when its amount is reset here.
            ItemStack toSell = item.clone();
            toSell.setAmount(1);
            return createAuctionInternal(seller, toSell, price, amount, auctionType,
                    auctionDurationSec);
        } else {
            ItemStack toSell = item.clone();
            toSell.setAmount(amount);
            return createAuctionInternal(seller, toSell, price, 1, auctionType,
                    auctionDurationSec);
        }
    }

    /**
     * Always uses the BUY_NOW type, so the configured expiry applies.
     */
    public Auction createAuction(Player seller, ItemStack item, double price, int amount) {
        return createAuction(seller, item, price, amount, "BUY_NOW");
    }

    /**
     * Lists the item at its own stack size with quantity 1 and skips the bulk-stacking split. The
     * non-stacking bulk sell uses this path for each inventory stack.
     */
    public Auction createAuction(Player seller, ItemStack item, double price) {
        return createAuctionInternal(seller, item.clone(), price, 1, "BUY_NOW");
    }

    /**
     * Passes a duration of 0 so the configured expiry applies.
     */
    private Auction createAuctionInternal(Player seller, ItemStack clonedItem, double price,
                                           int quantity, String auctionType) {
        return createAuctionInternal(seller, clonedItem, price, quantity, auctionType, 0);
    }

    /**
     * The checks stop at the first failure, send a message and return null. Nothing is taken from
     * the player until removeFromInventory runs. After that point, every failure path hands the
     * items back and refunds any fee that was charged.
     */
    private Auction createAuctionInternal(Player seller, ItemStack clonedItem, double price,
                                           int quantity, String auctionType,
                                           long auctionDurationSec) {
        // ── Block air ──
        if (clonedItem.getType().isAir()) {
            // An air item has nothing to list and no meta to stamp, so it is rejected before any
            // other check.
            Messages.sendMessage(seller, "hold-item");
            return null;
        }

        // ── Block creative players (must be checked before any cancel events) ──
        if (config.isCreativeSellBlocked() && seller.getGameMode() == GameMode.CREATIVE) {
            Messages.sendMessage(seller, "creative-blocked");
            return null;
        }

        // ── Blacklist check ──
        if (config.isBlacklisted(clonedItem.getType())) {
            Messages.sendMessage(seller, "item-blacklisted", "{item}",
                    clonedItem.getType().name());
            return null;
        }

        // ── Container-in-container blacklist: hidden item trick prevention ──
        Material blacklistedContent = checkContainerContentsBlacklist(clonedItem, config);
        if (blacklistedContent != null) {
            Messages.sendMessage(seller, "item-blacklisted-container", "{item}", blacklistedContent.name());
            return null;
        }

        // ── Price validation ──
        if (price <= 0 || price < config.getMinPrice()) {
            Messages.sendMessage(seller, "auction-price-too-low", "{min}",
                    config.formatCurrency(Math.max(0.01, config.getMinPrice())));
            return null;
        }
        if (price > config.getMaxPrice()) {
            Messages.sendMessage(seller, "auction-price-too-high", "{max}",
                    config.formatCurrency(config.getMaxPrice()));
            return null;
        }

        // ── Active listings check (count only — no full list load) ──
        if (!seller.hasPermission("auction.admin")) {
            int limit = config.getListingLimit(seller);
            int current = storage.getActiveListingCount(seller.getUniqueId());
            if (limit != Integer.MAX_VALUE && current >= limit) {
                Messages.sendMessage(seller, "auction-max-listings-reached", "{max}",
                        String.valueOf(limit));
                return null;
            }
        }

        // ── Sale Limit enforcement (Pro: sale_limits module) — per-item lock ──
        if (config.isModuleEnabled("sale_limits")) {
            Material itemType = clonedItem.getType();
            ReentrantLock saleLock = TransactionLock.getSaleLimitLock(itemType.name());
            saleLock.lock();
            try {
                if (!plugin.getProFeatures().checkSaleLimit(seller, itemType, plugin)) {
                    Messages.sendMessage(seller, "auction-sale-limit-reached", "{item}", itemType.name());
                    return null;
                }
            } finally {
                saleLock.unlock();
                TransactionLock.cleanupSaleLimit(itemType.name());
            }
        }

        // ── Validate quantity × stack size (overflow-safe) ──
        long requiredAmountLong = (long) quantity * clonedItem.getAmount();
        if (requiredAmountLong > Integer.MAX_VALUE) {
            Messages.sendMessage(seller, "invalid-amount");
            return null;
        }
        int requiredAmount = (int) requiredAmountLong;

        // ── Inventory verification ──
        int available = countAvailable(seller, clonedItem);
        // The message key reflects that the inventory no longer holds what the seller confirmed
        // selling.
        if (available < requiredAmount) {
            Messages.sendMessage(seller, "sell-confirm-item-changed");
            return null;
        }

        // ── Remove items FIRST (before economy) to prevent dupe ──
        removeFromInventory(seller, clonedItem, requiredAmount);

        // ── Collect listing fee ──
        double listingFee = config.getListingFee(seller);
        listingFee += config.getListingFeePercent() * price;

        if (listingFee > 0) {
            // When the withdraw fails, the items already removed go back to the inventory, with
            // any overflow sent to the mailbox, and no listing is built.
            if (!economy.withdraw(seller, listingFee)) {
                returnItemsSafely(seller, clonedItem, requiredAmount);
                Messages.sendMessage(seller, "auction-not-enough-money-fee", "{fee}",
                        config.formatCurrency(listingFee));
                return null;
            }
        }

        // ── Build auction ──
        String itemName = resolveItemName(clonedItem);
        // A custom duration is used only when it is positive and the type is not BUY_NOW;
        // otherwise the seller's configured expiry applies. A duration of 3600 s gives expiresAt =
        // now + 3,600,000 ms.
        long now = System.currentTimeMillis();
        long durationSec = auctionDurationSec > 0 && !"BUY_NOW".equals(auctionType)
                ? auctionDurationSec : config.getExpiryTime(seller);
        long expiresAt = now + (durationSec * 1000L);
        // The category is derived from the item itself and later decides which economy provider a
        // purchase uses.
        AuctionCategory category = CategoryUtil.categorize(clonedItem);

        // With stacking, the item amount is 1 and quantity holds the units. Without it, quantity
        // is 1 and the item amount holds them. Delivery multiplies the two.
        Auction auction = new Auction.Builder()
                .seller(seller.getUniqueId())
                .sellerName(seller.getName())
                .item(clonedItem)
                .itemName(itemName)
                .price(price)
                .createdAt(now)
                .expiresAt(expiresAt)
                .status(AuctionStatus.ACTIVE)
                .category(category)
                .quantity(quantity)
                .auctionType(auctionType)
                .build();

        // ── Cancellable event ──
        AuctionCreatedEvent event = new AuctionCreatedEvent(auction, seller);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            returnItemsSafely(seller, clonedItem, requiredAmount);
            if (listingFee > 0) economy.deposit(seller, listingFee);
            return null;
        }

        // ── Save to storage ──
        int id = storage.saveAuction(auction);
        if (id < 0) {
            returnItemsSafely(seller, clonedItem, requiredAmount);
            if (listingFee > 0) economy.deposit(seller, listingFee);
            Messages.sendMessage(seller, "auction-db-error");
            return null;
        }

        // The id must be set before the market event and the stamp, because both read it.
        auction.setId(id);

        // ── Market event ──
        Bukkit.getPluginManager().callEvent(new MarketEvent(MarketEvent.Type.LISTING_CREATED,
                seller.getUniqueId(), seller.getName(), clonedItem, price, id));

        // ── Stamp listing_id into PDC (anti-ghost-item) ──
        stampListingId(auction);

        // ── Transaction log ──
        plugin.getTransactionLogger().logCreated(auction);

        // ── Invalidate active-auctions cache ──
        invalidateActiveAuctionsCache();

        // ── Messages and sound ──
        Messages.sendMessage(seller, "auction-created", "{id}", String.valueOf(id),
                "{item}", itemName, "{price}", config.formatCurrency(price));
        config.playSound(seller, "sell");
        return auction;
    }

    /** Saves a listing brought in by an importer and stamps its new id as a created listing's. */
    public int saveImportedAuction(Auction auction) {
        int id = storage.saveAuction(auction);
        if (id > 0) {
            auction.setId(id);
            stampListingId(auction);
        }
        return id;
    }

    /** Stamps the auction's id into its item's PDC under LISTING_ID_KEY and updates the stored auction. */
    private void stampListingId(Auction auction) {
        if (plugin.LISTING_ID_KEY != null) {
            ItemStack stamped = auction.getItem().clone();
            ItemMeta stampMeta = stamped.getItemMeta();
            if (stampMeta != null) {
                stampMeta.getPersistentDataContainer().set(plugin.LISTING_ID_KEY,
                        PersistentDataType.INTEGER, auction.getId());
                stamped.setItemMeta(stampMeta);
                auction.setItem(stamped);
                storage.updateAuction(auction);
            }
        }
    }

    // ──────────────────────────────────────────────
    // Bulk Sell
    // ──────────────────────────────────────────────

    public List<Auction> createBulkAuctions(Player seller, double pricePerStack) {
        List<Auction> created = new ArrayList<>();

        if (!config.isModuleEnabled("bulk_sell")) {
            Messages.sendMessage(seller, "auction-bulk-sell-disabled");
            return created;
        }

        // The contents are read once, but each createAuction call below removes items from the
        // live inventory.
        ItemStack[] contents = seller.getInventory().getContents();

        // Stacking mode merges all similar stacks into one representative with a summed total, so
        // three stacks of 64 of the same item become one listing of 192 units (before the bulk
        // cap).
        if (config.isBulkStackingEnabled()) {
            List<ItemStack> representatives = new ArrayList<>();
            List<Integer> totals = new ArrayList<>();

            for (ItemStack stack : contents) {
                if (stack == null || stack.getType() == Material.AIR) continue;
                boolean merged = false;
                // Linear search: the first similar representative absorbs the stack, and isSimilar
                // ignores amount.
                for (int i = 0; i < representatives.size(); i++) {
                    if (representatives.get(i).isSimilar(stack)) {
                        totals.set(i, totals.get(i) + stack.getAmount());
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    // The clone keeps the first stack's amount. createAuction resets it to 1 when
                    // the total is above 1.
                    representatives.add(stack.clone());
                    totals.add(stack.getAmount());
                }
            }

            // Check active listings count per listing (no full list load)
            int limit = config.getListingLimit(seller);
            int maxBulk = config.getMaxBulkQuantity();
            for (int i = 0; i < representatives.size(); i++) {
                int current = storage.getActiveListingCount(seller.getUniqueId());
                if (limit != Integer.MAX_VALUE && current >= limit) {
                    Messages.sendMessage(seller, "auction-max-listings-reached-bulk",
                            "{count}", String.valueOf(created.size()));
                    break;
                }
                ItemStack rep = representatives.get(i);
                // Caps the listing at the configured bulk maximum. Any units above the cap stay in
                // the inventory.
                int total = Math.min(totals.get(i), maxBulk);
                // pricePerStack is the price of one full stack, so 100 per stack with 32 units and
                // a max stack of 64 gives 50. Unstackable items have a max of 1, so 3 units cost
                // 300. Math.max stops a division by zero.
                double totalPrice = (pricePerStack * total) / Math.max(1, rep.getMaxStackSize());
                // Listings priced under the minimum are skipped without a message, and the loop
                // moves on to the next item.
                if (totalPrice < config.getMinPrice()) continue;

                // createAuction runs every validation and removes the units, and a null result
                // just means this item was not listed.
                Auction auction = createAuction(seller, rep, totalPrice, total);
                if (auction != null) created.add(auction);
            }
        } else {
            // Check active listings — use count (no full list)
            int limit = config.getListingLimit(seller);
            for (ItemStack stack : contents) {
                if (stack == null || stack.getType() == Material.AIR) continue;
                int current = storage.getActiveListingCount(seller.getUniqueId());
                if (limit != Integer.MAX_VALUE && current >= limit) {
                    Messages.sendMessage(seller, "auction-max-listings-reached-bulk",
                            "{count}", String.valueOf(created.size()));
                    break;
                }
                Auction auction = createAuction(seller, stack, pricePerStack);
                if (auction != null) created.add(auction);
            }
        }

        // The summary message is sent only when at least one listing was made. The limit message
        // above covers the rest.
        if (!created.isEmpty()) {
            Messages.sendMessage(seller, "auction-bulk-created", "{count}",
                    String.valueOf(created.size()));
        }
        return created;
    }

    // ──────────────────────────────────────────────
    // Cancel Auction
    // ──────────────────────────────────────────────

    public boolean cancelAuction(int id, Player player) {
        Auction auction = storage.getAuction(id);

        if (auction == null) {
            Messages.sendMessage(player, "auction-not-found", "{id}", String.valueOf(id));
            return false;
        }
        if (!auction.getSeller().equals(player.getUniqueId()) && !player.hasPermission("auction.admin")) {
            Messages.sendMessage(player, "auction-not-owner");
            return false;
        }
        if (auction.getStatus() != AuctionStatus.ACTIVE && auction.getStatus() != AuctionStatus.SCHEDULED) {
            Messages.sendMessage(player, "auction-cannot-cancel");
            return false;
        }

        // ── Verify inventory space BEFORE cancelling ──
        if (player.getInventory().firstEmpty() == -1) {
            Messages.sendMessage(player, "cancel-inventory-full");
            return false;
        }

        // ── Anti-Ghost-Item: verify listing_id before return ──
        if (plugin.LISTING_ID_KEY != null) {
            ItemMeta im = auction.getItem().getItemMeta();
            if (config.isPdcTrackingEnabled()) {
                // pdc-tracking=true: require listing_id — block if missing
                Integer stampedId = (im != null)
                        ? im.getPersistentDataContainer().get(plugin.LISTING_ID_KEY, PersistentDataType.INTEGER)
                        : null;
                // stampedId is checked for null first, so the != comparison unboxes a non-null
                // Integer and compares it numerically with id.
                if (stampedId == null || stampedId != id) {
                    plugin.getLogger().severe("[Ghost Item] Auction #" + id
                            + " PDC listing_id=" + stampedId + " does not match expected " + id
                            + " on cancel. Blocked. Player=" + player.getName());
                    Messages.sendMessage(player, "auction-ghost-item");
                    return false;
                }
            } else {
                // pdc-tracking=false: warn-only — allow legacy items without tag
                if (im == null || !im.getPersistentDataContainer().has(plugin.LISTING_ID_KEY, PersistentDataType.INTEGER)) {
                    plugin.getLogger().warning("[Suspicious Activity] Auction #" + id
                            + " missing PDC listing_id on cancel.");
                }
            }
        }

        // ── Atomic DB-level cancel (double-layer protection) ──
        ReentrantLock lock = TransactionLock.getAuctionLock(id);
        lock.lock();
        try {
            if (!storage.atomicCancel(id)) {
                Messages.sendMessage(player, "auction-cannot-cancel");
                return false;
            }
        } finally {
            lock.unlock();
            // The finally block runs on both exits, releasing the lock before TransactionLock
            // cleans up the entry for this id.
            TransactionLock.cleanupAuction(id);
        }

        // The cache is cleared only after storage has confirmed the cancel.
        invalidateActiveAuctionsCache();
        // ── Refund highest bidder (Auction + pro_bidding) ──
        if (auction.isAuctionType()) {
            refundAllBidders(auction);
        }

        // ── Return item to seller (into the mailbox, every unit, when another player cancels) ──
        if (auction.getSeller().equals(player.getUniqueId())) {
            deliverItems(player, auction, "cancelled:" + id);
        } else {
            plugin.getMailboxManager().sendStacksToMailbox(auction.getSeller(), auction.getItem(),
                    auction.getQuantity() * auction.getItem().getAmount(), auction.getItemName(), "admin_cancel:" + id);
        }

        // ── Logging, events, notifications ──
        plugin.getTransactionLogger().logCancelled(auction, player.getUniqueId(), player.getName());

        // Events fire after the item has been returned, and their cancellation state is not read.
        AuctionCancelledEvent event = new AuctionCancelledEvent(auction, player);
        Bukkit.getPluginManager().callEvent(event);
        Bukkit.getPluginManager().callEvent(new MarketEvent(MarketEvent.Type.CANCELLED,
                player.getUniqueId(), player.getName(), auction.getItem(), auction.getPrice(), id));

        Messages.sendMessage(player, "auction-cancelled", "{id}", String.valueOf(id));
        config.playSound(player, "cancel");
        return true;
    }

    /** Admin-only: force-cancel any auction and send the item to its seller's mailbox. */
    public boolean forceCancelAuction(int id, Player admin, UUID sellerUuid, String sellerName) {
        Auction auction = storage.getAuction(id);
        if (auction == null) {
            Messages.sendMessage(admin, "auction-not-found", "{id}", String.valueOf(id));
            return false;
        }
        if (auction.getStatus() != AuctionStatus.ACTIVE && auction.getStatus() != AuctionStatus.SCHEDULED) {
            Messages.sendMessage(admin, "auction-cannot-cancel");
            return false;
        }

        ReentrantLock lock = TransactionLock.getAuctionLock(id);
        lock.lock();
        try {
            if (!storage.atomicCancel(id)) {
                Messages.sendMessage(admin, "auction-cannot-cancel");
                return false;
            }
        } finally {
            lock.unlock();
            TransactionLock.cleanupAuction(id);
        }

        invalidateActiveAuctionsCache();
        if (auction.isAuctionType()) {
            refundAllBidders(auction);
        }

        // Give item to seller via mailbox only — admin does not receive the item
        ItemStack base = stripPdc(auction.getItem());
        int totalToGive = auction.getQuantity() * base.getAmount();
        int maxStack = base.getMaxStackSize();
        int remaining = totalToGive;
        while (remaining > 0) {
            int give = Math.min(remaining, maxStack);
            ItemStack toGive = base.clone();
            toGive.setAmount(give);
            plugin.getMailboxManager().sendToMailbox(sellerUuid, toGive,
                    auction.getItemName(), "admin-cancelled:" + id);
            remaining -= give;
        }

        plugin.getTransactionLogger().logCancelled(auction, admin.getUniqueId(), admin.getName());
        AuctionCancelledEvent event = new AuctionCancelledEvent(auction, admin);
        Bukkit.getPluginManager().callEvent(event);
        Bukkit.getPluginManager().callEvent(new MarketEvent(MarketEvent.Type.CANCELLED,
                admin.getUniqueId(), admin.getName(), auction.getItem(), auction.getPrice(), id));
        return true;
    }

    /**
     * The local economy shadows the field and comes fresh from the plugin, so refunds do not go
     * through a category router.
     */
    private void refundAllBidders(Auction auction) {
        EconomyProvider economy = plugin.getEconomyProvider();
        AuctionConfig auctionConfig = plugin.getAuctionConfig();
        int auctionId = auction.getId();

        if (auction.isOpenAuction()) {
            UUID highBidder = auction.getHighestBidder();
            double highBid = auction.getHighestBid();
            // Only open auctions with a recorded bidder and a positive bid are refunded here. Pro
            // features then handle their own bid refunds regardless of type.
            if (highBidder != null && highBid > 0) {
                // A failed deposit is logged as severe, but cancellation still goes ahead, because
                // the status has already changed.
                boolean refunded = economy.deposit(Bukkit.getOfflinePlayer(highBidder), highBid);
                if (refunded) {
                    plugin.getLogger().info("[Cancel] Refunded " + auctionConfig.formatCurrency(highBid) + " to highest bidder " + highBidder + " (auction #" + auctionId + " cancelled)");
                } else {
                    plugin.getLogger().severe("[Cancel] FAILED to refund " + highBid + " to bidder " + highBidder + " on auction #" + auctionId + " — MANUAL INTERVENTION REQUIRED");
                }
                // Offline bidders get no message; the deposit still goes to their offline account.
                Player online = Bukkit.getPlayer(highBidder);
                if (online != null && online.isOnline()) {
                    Messages.sendMessage(online, "bid-refunded", "{amount}", auctionConfig.formatCurrency(highBid));
                }
            }
        }
        plugin.getProFeatures().refundBidsOnCancel(auction, plugin);
    }

    // ──────────────────────────────────────────────
    // Buy Auction — ATOMIC TRANSACTION WITH BIGDECIMAL
    // ──────────────────────────────────────────────

    /**
     * Purchases auction <b>with economy enforcement</b>.
     * Uses a per-auction lock to prevent double-purchase race conditions,
     * and BigDecimal for all monetary calculations to prevent float precision loss.
     *
     * @param id    the auction id to buy
     * @param buyer the purchasing player
     * @return true if the purchase completed, false on any failure
     */
    public boolean buyAuction(int id, Player buyer) {
        // ── Step 1: Validate auction (outside lock) ──
        Auction auction = storage.getAuction(id);

        if (auction == null) {
            Messages.sendMessage(buyer, "auction-not-found", "{id}", String.valueOf(id));
            return false;
        }
        if (auction.getStatus() != AuctionStatus.ACTIVE) {
            Messages.sendMessage(buyer, "auction-not-active");
            return false;
        }
        // An expiry time equal to the current time already counts as expired.
        if (auction.getExpiresAt() <= System.currentTimeMillis()) {
            Messages.sendMessage(buyer, "auction-expired");
            return false;
        }
        if (auction.getSeller().equals(buyer.getUniqueId())) {
            Messages.sendMessage(buyer, "auction-cannot-buy-own");
            config.playSound(buyer, "error");
            return false;
        }

        // ── Step 2: Pre-validate funds (outside lock, fast-fail) ──
        BigDecimal price = auction.getPrecisePrice();
        // Use category-specific economy provider
        AuctionCategory category = auction.getCategory();
        // With a CategoryEconomyRouter, the listing's category picks the provider; otherwise the
        // single provider is used. The same provider handles the check, withdraw, deposit and any
        // refund below.
        EconomyProvider catEconomy = (economy instanceof CategoryEconomyRouter router)
                ? router.getProviderFor(category) : economy;

        // This balance check gives an early answer only. The later withdraw can still fail, and
        // that case is rolled back.
        if (!catEconomy.has(buyer, MoneyUtil.toDouble(price))) {
            Messages.sendMessage(buyer, "auction-not-enough-money", "{price}",
                    catEconomy.format(MoneyUtil.toDouble(price)));
            config.playSound(buyer, "error");
            return false;
        }

        // ── Step 3: Calculate tax with BigDecimal (exact arithmetic); an online seller's LuckPerms rate applies ──
        Player onlineSeller = Bukkit.getPlayer(auction.getSeller());
        BigDecimal taxRate = BigDecimal.valueOf(onlineSeller != null ? config.getSalesTax(onlineSeller) : config.getSalesTax());
        BigDecimal tax = (config.isTaxEnabled() && taxRate.compareTo(BigDecimal.ZERO) > 0)
                ? MoneyUtil.tax(price, taxRate) : BigDecimal.ZERO;
        // This amount goes to the seller in step 4c and appears in the seller's notification.
        BigDecimal sellerReceives = MoneyUtil.sellerReceives(price, tax);

        // ── Step 4: ATOMIC TRANSACTION — DB UPDATE first, then economy ──
        // This prevents the dangerous state where economy succeeds but item is lost
        // because another server instance cancelled the auction between check and delivery.
        // Order: DB status lock → economy withdraw → seller deposit → item delivery (outside lock)
        ReentrantLock lock = TransactionLock.getAuctionLock(id);
        // Everything from the status flip to the seller deposit runs while holding the per-id lock
        // shared with cancel and partial buy.
        lock.lock();
        try {
            // ── 4a: Atomic DB-level status flip (ACTIVE → SOLD) ──
            // Do this FIRST so cancel cannot interfere with economy transaction.
            if (!storage.atomicBuy(id)) {
                Messages.sendMessage(buyer, "auction-not-active");
                return false;
            }

            // ── 4a.1: Anti-Ghost-Item — verify PDC listing_id ──
            if (plugin.LISTING_ID_KEY != null) {
                ItemMeta im = auction.getItem().getItemMeta();
                if (config.isPdcTrackingEnabled()) {
                    // pdc-tracking=true: require listing_id — block if missing
                    Integer stampedId = (im != null)
                            ? im.getPersistentDataContainer().get(plugin.LISTING_ID_KEY, PersistentDataType.INTEGER)
                            : null;
                    if (stampedId == null || stampedId != id) {
                        // Revert status to ACTIVE — no money has moved and the item is not delivered
                        plugin.getLogger().severe("[Ghost Item] Auction #" + id
                                + " PDC listing_id=" + stampedId + " does not match expected " + id
                                + " on purchase. Blocked. Buyer=" + buyer.getName());
                        // Rolls back by writing the auction read in step 1, set to ACTIVE, through
                        // updateAuction.
                        auction.setStatus(AuctionStatus.ACTIVE);
                        storage.updateAuction(auction);
                        Messages.sendMessage(buyer, "auction-ghost-item");
                        return false;
                    }
                } else {
                    // pdc-tracking=false: warn-only
                    if (im == null || !im.getPersistentDataContainer().has(plugin.LISTING_ID_KEY, PersistentDataType.INTEGER)) {
                        plugin.getLogger().warning("[Suspicious Activity] Auction #" + id
                                + " missing PDC listing_id on purchase.");
                    }
                }
            }

            // ── 4b: Withdraw buyer ──
            if (!catEconomy.withdraw(buyer, MoneyUtil.toDouble(price))) {
                // Rollback DB status (set back to ACTIVE)
                auction.setStatus(AuctionStatus.ACTIVE);
                storage.updateAuction(auction);
                Messages.sendMessage(buyer, "auction-transaction-failed");
                return false;
            }

            // ── 4c: Deposit seller ──
            if (!catEconomy.deposit(Bukkit.getOfflinePlayer(auction.getSeller()), MoneyUtil.toDouble(sellerReceives))) {
                // Seller deposit failed — refund buyer and fail transaction
                catEconomy.deposit(buyer, MoneyUtil.toDouble(price));
                // Rollback DB status (set back to ACTIVE)
                auction.setStatus(AuctionStatus.ACTIVE);
                storage.updateAuction(auction);
                Messages.sendMessage(buyer, "auction-transaction-failed");
                return false;
            }
        } finally {
            // The lock is released on success and on every early return, and each failure path has
            // already rolled back.
            lock.unlock();
            TransactionLock.cleanupAuction(id);
        }

        // Items are delivered outside the lock, because the sale is already final in storage and
        // the inventory work cannot be undone.
        invalidateActiveAuctionsCache();
        // ── Step 5: Deliver items to buyer (outside lock, inventory operations) ──
        deliverItems(buyer, auction, "purchase:" + id);

        // ── Step 6: Save price history ──
        String itemKey = PriceHistory.keyFromItem(auction.getItem());
        storage.savePriceHistory(new PriceHistory(auction.getItem().getType(),
                itemKey, MoneyUtil.toDouble(price), System.currentTimeMillis()));

        // ── Step 7: Logging, events, notifications ──
        plugin.getTransactionLogger().logSold(auction, buyer.getUniqueId(),
                buyer.getName(), MoneyUtil.toDouble(tax));

        AuctionBoughtEvent event = new AuctionBoughtEvent(auction, buyer);
        Bukkit.getPluginManager().callEvent(event);
        Bukkit.getPluginManager().callEvent(new MarketEvent(MarketEvent.Type.SALE,
                buyer.getUniqueId(), buyer.getName(), auction.getItem(),
                MoneyUtil.toDouble(price), id));

        Messages.sendMessage(buyer, "auction-bought", "{item}", auction.getItemName(),
                "{price}", config.formatCurrency(MoneyUtil.toDouble(price)));
        config.playSound(buyer, "buy");

        // Notify seller
        Player seller = Bukkit.getPlayer(auction.getSeller());
        if (seller != null && seller.isOnline()) {
            if (config.isAutoCollectEnabled() && seller.hasPermission("auction.autocollect")
                    && config.isAutoCollectNotify()) {
                Messages.sendMessage(seller, "auto-collect-received", "{amount}",
                        config.formatCurrency(MoneyUtil.toDouble(sellerReceives)), "{item}", auction.getItemName());
            } else if (tax.compareTo(BigDecimal.ZERO) > 0) {
                Messages.sendMessage(seller, "auction-sold", "{item}", auction.getItemName(),
                        "{price}", config.formatCurrency(MoneyUtil.toDouble(price)),
                        "{tax}", config.formatCurrency(MoneyUtil.toDouble(tax)),
                        "{received}", config.formatCurrency(MoneyUtil.toDouble(sellerReceives)),
                        "{buyer}", buyer.getName());
            } else {
                Messages.sendMessage(seller, "auction-sold-no-tax", "{item}",
                        auction.getItemName(), "{price}",
                        config.formatCurrency(MoneyUtil.toDouble(price)), "{buyer}", buyer.getName());
            }
        }
        return true;
    }

    // ──────────────────────────────────────────────
    // Partial Buy — ATOMIC TRANSACTION WITH BIGDECIMAL
    // ──────────────────────────────────────────────

    /**
     * Partially purchases a bundle auction — buy a specific quantity.
     * Uses a per-auction lock and BigDecimal to prevent race conditions
     * and floating-point precision loss.
     *
     * @param id             the auction id to partially buy
     * @param buyer          the purchasing player
     * @param quantityToBuy  how many items of the bundle to buy (capped at the listed quantity)
     * @return true if the purchase completed
     */
    public boolean buyPartialAuction(int id, Player buyer, int quantityToBuy) {
        // ── Step 1: Validate auction ──
        Auction auction = storage.getAuction(id);

        if (auction == null) {
            Messages.sendMessage(buyer, "auction-not-found", "{id}", String.valueOf(id));
            return false;
        }
        if (auction.getStatus() != AuctionStatus.ACTIVE) {
            Messages.sendMessage(buyer, "auction-not-active");
            return false;
        }
        if (auction.getExpiresAt() <= System.currentTimeMillis()) {
            Messages.sendMessage(buyer, "auction-expired");
            return false;
        }
        if (auction.getSeller().equals(buyer.getUniqueId())) {
            Messages.sendMessage(buyer, "auction-cannot-buy-own");
            config.playSound(buyer, "error");
            return false;
        }

        int totalQty = auction.getQuantity();
        BigDecimal totalPrice = auction.getPrecisePrice();
        // A request at or above the listed quantity buys the whole listing, and its quantity is
        // capped to the total.
        boolean buyAll = (quantityToBuy >= totalQty);

        if (buyAll) {
            quantityToBuy = totalQty;
        }

        // ── Calculate cost from precise unit price ──
        BigDecimal unitPrice = MoneyUtil.unitPrice(totalPrice, totalQty);
        if (!MoneyUtil.meetsMinimum(unitPrice, MoneyUtil.MIN_UNIT_PRICE)) {
            Messages.sendMessage(buyer, "auction-unit-price-too-low");
            return false;
        }
        // Buying all costs exactly the stored total, so no rounding residue is left behind. A
        // partial buy costs the rounded unit price × quantity.
        BigDecimal cost = buyAll ? totalPrice : MoneyUtil.round(unitPrice.multiply(BigDecimal.valueOf(quantityToBuy)));

        // Use category-specific economy provider
        AuctionCategory category = auction.getCategory();
        // The category picks the provider exactly as in buyAuction.
        EconomyProvider catEconomy = (economy instanceof CategoryEconomyRouter router)
                ? router.getProviderFor(category) : economy;

        // ── Pre-validate funds ──
        if (!catEconomy.has(buyer, MoneyUtil.toDouble(cost))) {
            Messages.sendMessage(buyer, "auction-not-enough-money", "{price}",
                    catEconomy.format(MoneyUtil.toDouble(cost)));
            config.playSound(buyer, "error");
            return false;
        }

        // ── Calculate tax (an online seller's LuckPerms rate applies) ──
        Player onlineSeller = Bukkit.getPlayer(auction.getSeller());
        BigDecimal taxRate = BigDecimal.valueOf(onlineSeller != null ? config.getSalesTax(onlineSeller) : config.getSalesTax());
        BigDecimal tax = (config.isTaxEnabled() && taxRate.compareTo(BigDecimal.ZERO) > 0)
                ? MoneyUtil.tax(cost, taxRate) : BigDecimal.ZERO;
        BigDecimal sellerReceives = MoneyUtil.sellerReceives(cost, tax);

        // ── Step 2: ATOMIC TRANSACTION with per-auction lock ──
        ReentrantLock lock = TransactionLock.getAuctionLock(id);
        lock.lock();
        try {
            // Quantity and price as they stand under the lock, after any partial buy that another
            // buyer made since the read above; the update and the rollbacks below start from them.
            Auction current = storage.getAuction(id);
            if (current != null) {
                totalQty = current.getQuantity();
                totalPrice = current.getPrecisePrice();
            }
            // ── DB-level atomic partial buy (prevents race with other buyers / cancel) ──
            if (!storage.atomicPartialBuy(id, quantityToBuy)) {
                Messages.sendMessage(buyer, "auction-not-active");
                return false;
            }

            // Withdraw buyer
            if (!catEconomy.withdraw(buyer, MoneyUtil.toDouble(cost))) {
                // Rollback DB qty/price deduction
                storage.atomicRestorePartialBuy(id, totalQty, MoneyUtil.toDouble(totalPrice));
                Messages.sendMessage(buyer, "auction-transaction-failed");
                return false;
            }

            // Deposit seller
            if (!catEconomy.deposit(Bukkit.getOfflinePlayer(auction.getSeller()), MoneyUtil.toDouble(sellerReceives))) {
                // Seller deposit failed — refund buyer, rollback DB
                catEconomy.deposit(buyer, MoneyUtil.toDouble(cost));
                // The buyer is refunded the cost before storage is restored, as in buyAuction's
                // seller-deposit failure.
                storage.atomicRestorePartialBuy(id, totalQty, MoneyUtil.toDouble(totalPrice));
                Messages.sendMessage(buyer, "auction-transaction-failed");
                return false;
            }

            // DB already updated atomically in atomicPartialBuy
            if (!buyAll) {
                // Recalculate remaining price to avoid compounding floating-point error
                BigDecimal remaining = MoneyUtil.remainder(totalPrice, unitPrice, quantityToBuy);
                storage.updateAuctionQuantityAndPrice(id, totalQty - quantityToBuy, MoneyUtil.toDouble(remaining));
            }
        } finally {
            lock.unlock();
            TransactionLock.cleanupAuction(id);
        }

        invalidateActiveAuctionsCache();
        // ── Step 3: Deliver items (outside lock) ──
        ItemStack base = stripPdc(auction.getItem());
        int maxStack = base.getMaxStackSize();
        int remaining = quantityToBuy;
        while (remaining > 0) {
            int give = Math.min(remaining, maxStack);
            ItemStack toGive = base.clone();
            toGive.setAmount(give);
            Map<Integer, ItemStack> overflow = buyer.getInventory().addItem(toGive);
            if (!overflow.isEmpty()) {
                for (ItemStack leftover : overflow.values()) {
                    plugin.getMailboxManager().sendToMailbox(buyer.getUniqueId(), leftover,
                            auction.getItemName(), "purchase:" + id);
                }
            }
            remaining -= give;
        }

        // ── Step 4: Price history ──
        String partialItemKey = PriceHistory.keyFromItem(auction.getItem());
        storage.savePriceHistory(new PriceHistory(auction.getItem().getType(),
                partialItemKey, MoneyUtil.toDouble(cost), System.currentTimeMillis()));

        // ── Step 5: Logging, events, notifications ──
        plugin.getTransactionLogger().logSold(auction, buyer.getUniqueId(),
                buyer.getName(), MoneyUtil.toDouble(tax));

        AuctionBoughtEvent boughtEvent = new AuctionBoughtEvent(auction, buyer);
        Bukkit.getPluginManager().callEvent(boughtEvent);
        Bukkit.getPluginManager().callEvent(new MarketEvent(MarketEvent.Type.SALE,
                buyer.getUniqueId(), buyer.getName(), auction.getItem(),
                MoneyUtil.toDouble(cost), id));

        // The item name carries a ×count suffix, so the buyer sees how many units were bought.
        Messages.sendMessage(buyer, "auction-bought", "{item}",
                auction.getItemName() + " ×" + quantityToBuy,
                "{price}", config.formatCurrency(cost));
        config.playSound(buyer, "buy");

        // Notify seller
        Player seller = Bukkit.getPlayer(auction.getSeller());
        // The seller gets the same three-way choice of message as in buyAuction, with amounts for
        // this part of the listing.
        if (seller != null && seller.isOnline()) {
            if (config.isAutoCollectEnabled() && seller.hasPermission("auction.autocollect")
                    && config.isAutoCollectNotify()) {
                Messages.sendMessage(seller, "auto-collect-received", "{amount}",
                        config.formatCurrency(sellerReceives), "{item}", auction.getItemName() + " ×" + quantityToBuy);
            } else if (tax.compareTo(BigDecimal.ZERO) > 0) {
                Messages.sendMessage(seller, "auction-sold", "{item}",
                        auction.getItemName() + " ×" + quantityToBuy,
                        "{price}", config.formatCurrency(cost),
                        "{tax}", config.formatCurrency(tax),
                        "{received}", config.formatCurrency(sellerReceives),
                        "{buyer}", buyer.getName());
            } else {
                Messages.sendMessage(seller, "auction-sold-no-tax", "{item}",
                        auction.getItemName() + " ×" + quantityToBuy,
                        "{price}", config.formatCurrency(cost), "{buyer}", buyer.getName());
            }
        }
        return true;
    }

    // ──────────────────────────────────────────────
    // Queries (Read-only)
    // ──────────────────────────────────────────────

    public List<Auction> getActiveAuctions() {
        long now = System.currentTimeMillis();
        List<Auction> cached = cachedActiveAuctions;
        if (cached != null && (now - cachedActiveAuctionsAt) < ACTIVE_AUCTIONS_CACHE_TTL_MS) {
            return new ArrayList<>(cached);
        }
        List<Auction> fresh = storage.getActiveAuctions();
        this.cachedActiveAuctions = fresh;
        this.cachedActiveAuctionsAt = now;
        return new ArrayList<>(fresh);
    }

    public List<Auction> getPlayerAuctions(UUID seller) {
        return storage.getAuctionsBySeller(seller);
    }

    public List<Auction> searchAuctions(String query) {
        // With the search module disabled, an empty mutable list is returned and storage is not
        // queried.
        if (!config.isModuleEnabled("search")) return new ArrayList<>();
        return storage.searchAuctions(query);
    }

    public List<Auction> getAuctionsByCategory(AuctionCategory category) {
        return storage.getAuctionsByCategory(category);
    }

    public Auction getAuction(int id) {
        return storage.getAuction(id);
    }

    /** Returns the number of active listings by a seller, as counted by storage. */
    public int getActiveListingCount(UUID seller) {
        return storage.getActiveListingCount(seller);
    }

    // ──────────────────────────────────────────────
    // Item Delivery — Mailbox on Full Inventory
    // ──────────────────────────────────────────────

    private void deliverItems(Player target, Auction auction, String mailboxReason) {
        ItemStack base = stripPdc(auction.getItem());
        int totalToGive = auction.getQuantity() * base.getAmount();
        int maxStack = base.getMaxStackSize();
        int remaining = totalToGive;

        while (remaining > 0) {
            int give = Math.min(remaining, maxStack);
            ItemStack toGive = base.clone();
            toGive.setAmount(give);

            Map<Integer, ItemStack> overflow = target.getInventory().addItem(toGive);
            if (!overflow.isEmpty()) {
                for (ItemStack leftover : overflow.values()) {
                    plugin.getMailboxManager().sendToMailbox(target.getUniqueId(),
                            leftover, auction.getItemName(), mailboxReason);
                }
            }
            remaining -= give;
        }
    }

    // ──────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────

    private static void removeFromInventory(Player seller, ItemStack template, int amount) {
        int heldSlot = seller.getInventory().getHeldItemSlot();
        ItemStack heldStack = seller.getInventory().getItem(heldSlot);
        int remaining = amount;

        if (heldStack != null && heldStack.isSimilar(template)) {
            int take = Math.min(remaining, heldStack.getAmount());
            remaining -= take;
            int newAmt = heldStack.getAmount() - take;
            if (newAmt == 0) {
                seller.getInventory().setItem(heldSlot, null);
            } else {
                // Changing heldStack's amount is meant to update the inventory slot directly.
                heldStack.setAmount(newAmt);
            }
        }

        if (remaining > 0) {
            ItemStack dummy = template.clone();
            dummy.setAmount(remaining);
            seller.getInventory().removeItem(dummy);
        }
    }

    /**
     * Sums every similar stack in the main storage slots; armor and offhand are not counted.
     */
    private static int countAvailable(Player player, ItemStack template) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.isSimilar(template)) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    /**
     * Returns items in max-stack chunks, with overflow going to the mailbox. Every rollback path
     * uses the same mailbox reason string.
     */
    private void returnItemsSafely(Player player, ItemStack template, int amount) {
        int maxStack = template.getMaxStackSize();
        int remaining = amount;
        while (remaining > 0) {
            int give = Math.min(remaining, maxStack);
            ItemStack toGive = template.clone();
            toGive.setAmount(give);
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(toGive);
            if (!overflow.isEmpty()) {
                for (ItemStack leftover : overflow.values()) {
                    plugin.getMailboxManager().sendToMailbox(player.getUniqueId(),
                            leftover, resolveItemName(template), "rollback:fee-failure");
                }
            }
            remaining -= give;
        }
    }

    /**
     * Checks if a container item (like a Shulker Box) or a bundle contains any blacklisted items inside.
     * This prevents players from hiding banned items inside containers.
     */
    private static Material checkContainerContentsBlacklist(ItemStack item, AuctionConfig config) {
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();

        // BlockStateMeta holds the actual Container (like ShulkerBox) inventory.
        if (meta instanceof BlockStateMeta bsm) {
            if (bsm.getBlockState() instanceof Container container) {
                for (ItemStack content : container.getInventory().getContents()) {
                    if (content != null && config.isBlacklisted(content.getType())) {
                        return content.getType();
                    }
                }
            }
        }

        // Check BundleMeta as well (version-safe)
        try {
            // The catch covers servers whose API has no BundleMeta class; the bundle check is then
            // skipped.
            if (meta instanceof BundleMeta bundleMeta) {
                for (ItemStack content : bundleMeta.getItems()) {
                    if (content != null && config.isBlacklisted(content.getType())) {
                        return content.getType();
                    }
                }
            }
        } catch (NoClassDefFoundError ignored) {
            // BundleMeta not available on this server version
        }

        return null;
    }

    /** Strips plugin PDC tags so items are identical to vanilla. */
    private ItemStack stripPdc(ItemStack item) {
        ItemStack clean = item.clone();
        if (plugin.LISTING_ID_KEY != null) {
            ItemMeta meta = clean.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().remove(plugin.LISTING_ID_KEY);
                clean.setItemMeta(meta);
            }
        }
        return clean;
    }

    /**
     * Used for listing names, messages and mailbox labels.
     */
    private static String resolveItemName(ItemStack item) {
        return ItemNameUtil.getDisplayName(item);
    }
}
