package com.miveria.storage;

import com.miveria.model.Auction;
import com.miveria.model.AuctionCategory;
import com.miveria.model.BuyOrder;
import com.miveria.model.BuyOrderFill;
import com.miveria.model.ExpiredItem;
import com.miveria.model.MailboxItem;
import com.miveria.model.MarketStats;
import com.miveria.model.PriceHistory;
import com.miveria.model.SilentBid;
import com.miveria.model.Transaction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Persistence contract shared by the storage backends; initialize must succeed before any other
 * call.
 */
public interface StorageProvider {

    // ── Lifecycle ────────────────────────────────────────────────────

    void initialize() throws Exception;

    void shutdown();

    // ── Auctions ─────────────────────────────────────────────────────

    int saveAuction(Auction auction);

    void updateAuction(Auction auction);

    Auction getAuction(int id);

    List<Auction> getActiveAuctions();

    List<Auction> getAuctionsBySeller(UUID sellerId);

    List<Auction> searchAuctions(String query);

    List<Auction> getAuctionsByCategory(AuctionCategory category);

    List<Auction> getExpiredAuctions();

    List<Auction> getScheduledAuctionsReady();

    int countActiveAuctionsByMaterial(String material);

    int getActiveAuctionCount();

    int getActiveBuyOrderCount();

    /**
     * Returns average prices in the given time window.
     * Key = material name, Value = average price.
     */
    Map<String, Double> getAveragePricesSince(long sinceTimestamp);

    // ── Buy Orders ───────────────────────────────────────────────────

    int saveBuyOrder(BuyOrder order);

    void updateBuyOrder(BuyOrder order);

    List<BuyOrder> getActiveBuyOrders();

    List<BuyOrder> getMatchingBuyOrders(Material material, double price);

    List<BuyOrder> getMatchingBuyOrdersForSeller(Material material, BigDecimal price);

    /**
     * The boolean result tells the caller whether the fill applied, so two concurrent fills on one
     * order are told apart.
     */
    boolean atomicFillBuyOrder(int orderId, int quantity);

    boolean atomicFillBuyOrder(int orderId, int quantity, double paymentAmount);

    /**
     * Reverses a fill, putting back the quantity and the given escrow amount.
     */
    void atomicUnfillBuyOrder(int orderId, int quantity, BigDecimal escrowRestore);

    void updateBuyOrderEscrow(int orderId, BigDecimal escrowRemaining);

    List<BuyOrder> getActiveBuyOrdersByBuyer(UUID buyerId);

    List<BuyOrder> getInboxBuyOrders(UUID playerUuid);

    /**
     * Each value is an untyped Object array, so callers must know its element order and types.
     */
    Map<String, Object[]> getAggregatedDemand();

    double getAveragePriceLastN(String material, int lastN);

    int countActiveListingsBySeller(UUID sellerId);

    int countCompletedSalesBySeller(UUID sellerId);

    int countPurchasesByBuyer(UUID buyerId);

    double getTotalRevenueBySeller(UUID sellerId);

    double getTotalSpentByBuyer(UUID buyerId);

    int countActiveBuyOrdersByBuyer(UUID buyerId);

    int countTotalBuyOrdersByBuyer(UUID buyerId);

    List<BuyOrder> getBuyOrdersByMaterial(Material material);

    List<BuyOrder> getExpiredBuyOrders();

    BuyOrder getBuyOrderById(int id);

    List<Auction> getAuctionsByMaterialAndMaxPrice(String materialName, double maxPrice);

    void updateHighestBid(int auctionId, UUID bidderId, double bidAmount);

    void updateAuctionExpiry(int auctionId, long newExpiry);

    // ── Recommendation / History ─────────────────────────────────────

    void savePriceHistory(PriceHistory entry);

    List<PriceHistory> getPriceHistory(String material, long since);

    double getAveragePrice(String material, long since);

    List<PriceHistory> getAllPriceHistory(long since);

    /**
     * Each long array holds one day's figures for the material over the last days.
     */
    List<long[]> getDailyAveragePrices(String material, int days);

    double getAllTimeHigh(String material);

    double getAllTimeLow(String material);

    long getTotalSalesCount();

    double getCheapestActivePrice(Material material);

    int getTransactionVolumeSince(long since);

    // ── Auction (Silent Bids) ────────────────────────────────────────

    void saveSilentBid(SilentBid bid);

    List<SilentBid> getBidsForAuction(int auctionId);

    SilentBid getHighestBid(int auctionId);

    SilentBid getPlayerBidForAuction(int auctionId, UUID playerId);

    // ── Atomic status updates ────────────────────────────────────────

    /**
     * Atomically cancels an auction. Returns true if the update applied.
     */
    boolean atomicCancel(int auctionId);

    /**
     * Atomically sells a full auction. Returns true if it applied.
     */
    boolean atomicBuy(int auctionId);

    /**
     * Atomically reduces listing quantity. Returns true if quantity was decremented.
     */
    boolean atomicPartialBuy(int auctionId, int quantityDecrement);

    /**
     * Updates both quantity and buyNowPrice of an auction.
     */
    void updateAuctionQuantityAndPrice(int auctionId, int quantity, double buyNowPrice);

    /**
     * Atomically restores quantity and buyNowPrice after a failed partial
     * buy delivery.
     */
    void atomicRestorePartialBuy(int auctionId, int originalQuantity, double originalPrice);

    /**
     * Atomically expires an auction. Returns true if it applied.
     */
    boolean atomicExpire(int auctionId);

    /**
     * Atomically claims an auction for resolution. Returns true if the update applied.
     */
    boolean atomicResolveAuction(int auctionId);

    // ── Active Listing Count ─────────────────────────────────────────

    /**
     * Counts the number of currently active listings for the given seller.
     */
    int getActiveListingCount(UUID sellerId);

    // ── Expired Items ────────────────────────────────────────────────

    /**
     * Saves an expired/unsold auction item for later return to the seller.
     */
    void saveExpiredItem(UUID ownerId, int auctionId, ItemStack item, String itemName, long expiredAt);

    /**
     * Returns all items that haven't been returned to their owner yet.
     */
    List<ExpiredItem> getUnreturnedItems(UUID ownerId);

    /**
     * Marks an expired item as returned.
     */
    void markExpiredItemReturned(int id);

    // ── Buy Order Fills ──────────────────────────────────────────────

    void saveBuyOrderFill(int buyOrderId, UUID buyerId, ItemStack item, int quantity, UUID sellerId, String sellerDisplayName, BigDecimal paymentPerItem);

    List<BuyOrderFill> getUnclaimedFills(UUID buyerId);

    List<BuyOrderFill> getUnclaimedFillsByOrder(int buyOrderId);

    /**
     * The boolean lets a caller deliver a fill only when its own claim succeeded.
     */
    boolean markBuyOrderFillClaimed(int fillId);

    int getUnclaimedFillCount(UUID buyerId);

    // ── Mailbox ──────────────────────────────────────────────────────

    int saveMailboxItem(UUID playerId, ItemStack item, String sourceName, String sourceType);

    List<MailboxItem> getUnclaimedMailbox(UUID playerId);

    List<MailboxItem> getUnclaimedMailboxPage(UUID playerId, int page, int pageSize);

    /**
     * Returns an int count of affected rows; zero means the item was already claimed or absent.
     */
    int markMailboxClaimed(int mailboxId);

    int getUnclaimedMailboxCount(UUID playerId);

    // ── Transactions ───────────────────────────────────────────────

    void saveTransaction(Transaction transaction);

    List<Transaction> getTransactions(UUID playerId, int limit, int offset);

    List<Transaction> getRecentTransactions(int limit, int offset);

    List<Transaction> getTransactionsByAuctionId(int auctionId);

    /**
     * Removes transactions older than the cutoff in epoch millis and returns how many were
     * deleted.
     */
    int purgeOldTransactions(long cutoffMillis);

    // ── Auction Purge ──────────────────────────────────────────────────

    /**
     * Purges old auctions created before the given cutoff timestamp.
     * Returns the number of auctions deleted.
     */
    int purgeOldAuctions(long cutoffMillis);

    // ── Admin Stats ──────────────────────────────────────────────────

    MarketStats getMarketStats();
}
