/*
 * Implements the storage queries in SQL that both backends share; a subclass supplies the pool
 * settings, the table DDL and the bid upsert. initialize must run first, since it creates the pool
 * that the query methods borrow a connection from, one per statement, through the helpers at the
 * bottom: read, list, one and number for queries, update and insert for writes, all binding
 * parameters through prepare. Row mappers turn result rows back into model objects. Changes that
 * can race, such as fills and status moves, are single conditional UPDATE statements whose
 * changed-row count of 1 reports success.
 */
package com.miveria.storage;

import com.miveria.model.Auction;
import com.miveria.model.AuctionCategory;
import com.miveria.model.AuctionStatus;
import com.miveria.model.BuyOrder;
import com.miveria.model.BuyOrderFill;
import com.miveria.model.ExpiredItem;
import com.miveria.model.MailboxItem;
import com.miveria.model.MarketStats;
import com.miveria.model.PriceHistory;
import com.miveria.model.SilentBid;
import com.miveria.model.Transaction;
import com.miveria.model.TransactionAction;
import com.miveria.util.ItemSerializer;
import com.miveria.util.MoneyUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The SQL both backends share: every query of {@link StorageProvider} on the ah_ tables. A
 * subclass gives the pool, the DDL and the one upsert. Failures are logged and answered with an
 * empty result: an id of -1, false, zero, null or an empty list.
 */
public abstract class SqlStorage implements StorageProvider {

    /**
     * Every failed statement in read, update and insert is logged here at SEVERE with its SQL text
     * but not its bound values.
     */
    private static final Logger LOG = Logger.getLogger("AuctionHouse");
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000); getDailyAveragePrices uses it to floor sale
     * times to UTC midnight.
     */
    private static final long DAY_MS = 86_400_000L;
    /** Open for fills: not cancelled, not fully filled, not expired; takes the current time. */
    private static final String OPEN_ORDER = " cancelled = 0 AND filled_quantity < total_quantity AND expires_at > ?";
    /**
     * Ends in "AND " so callers append one more condition; action is always the first placeholder,
     * e.g. SOLD_TX + "target_uuid = ?" binds (SOLD, sellerId).
     */
    private static final String SOLD_TX = "SELECT COUNT(*) FROM ah_transactions WHERE action = ? AND ";

    /**
     * Null until initialize runs; a query before that, or after shutdown closes the pool, fails
     * inside the helpers and returns their fallback.
     */
    private HikariDataSource dataSource;

    /**
     * Called by initialize; the returned configuration becomes the pool.
     */
    protected abstract HikariConfig poolConfig();

    /**
     * initialize runs these in array order, so a statement that depends on a table must come after
     * it.
     */
    protected abstract String[] schema();

    /** Inserts (auction_id, bidder, amount, placed_at), replacing the bidder's earlier bid. */
    protected abstract String upsertBidSql();

    /**
     * A row or result-set reader that may throw SQLException, so mappers can call ResultSet
     * getters directly and leave the catching to read.
     */
    @FunctionalInterface
    private interface Reader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    // ── Lifecycle ────────────────────────────────────────────────────

    @Override
    public void initialize() throws Exception {
        // Unlike the query methods, initialize lets failures propagate: a bad pool configuration
        // or a failing DDL statement throws to the caller instead of being logged.
        dataSource = new HikariDataSource(poolConfig());
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            // All DDL runs on one connection and statement; if one fails, the rest are skipped and
            // those already run stay applied.
            for (String ddl : schema()) st.execute(ddl);
        }
    }

    @Override
    public void shutdown() {
        // The null check covers shutdown without a successful initialize, for example when the
        // pool constructor threw.
        if (dataSource != null) dataSource.close();
    }

    // ── Auctions ─────────────────────────────────────────────────────

    @Override
    public int saveAuction(Auction a) {
        // Returns the generated id, or -1 on failure; the arguments must stay in column order. A
        // null item makes both item and material null, which their NOT NULL columns reject, so
        // that also yields -1.
        return insert("INSERT INTO ah_auctions (seller, seller_name, item, item_name, material, price, quantity, created_at,"
                + " expires_at, status, category, scheduled, scheduled_start, auction_type, highest_bidder, highest_bid)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                a.getSeller(), a.getSellerName(), serialize(a.getItem()), a.getItemName(), material(a.getItem()), a.getPrice(),
                a.getQuantity(), a.getCreatedAt(), a.getExpiresAt(), a.getStatus(), a.getCategory(), a.isScheduled(),
                a.getScheduledStart(), a.getAuctionType(), a.getHighestBidder(), a.getHighestBid());
    }

    /**
     * Rewrites each mutable column from the object; seller and created_at are left as stored, and
     * the row count is discarded, so an unknown id changes nothing and reports nothing.
     */
    @Override
    public void updateAuction(Auction a) {
        update("UPDATE ah_auctions SET seller_name = ?, item = ?, item_name = ?, material = ?, price = ?, quantity = ?,"
                + " expires_at = ?, status = ?, category = ?, scheduled = ?, scheduled_start = ?, auction_type = ?,"
                + " highest_bidder = ?, highest_bid = ? WHERE id = ?",
                a.getSellerName(), serialize(a.getItem()), a.getItemName(), material(a.getItem()), a.getPrice(), a.getQuantity(),
                a.getExpiresAt(), a.getStatus(), a.getCategory(), a.isScheduled(), a.getScheduledStart(), a.getAuctionType(),
                a.getHighestBidder(), a.getHighestBid(), a.getId());
    }

    /**
     * Null when no row has the id, when the query fails or when the row cannot be mapped.
     */
    @Override
    public Auction getAuction(int id) {
        return one("SELECT * FROM ah_auctions WHERE id = ?", this::auction, id);
    }

    @Override
    public List<Auction> getActiveAuctions() {
        // The id DESC tiebreak gives listings created in the same millisecond a fixed order,
        // latest insert first.
        return list("SELECT * FROM ah_auctions WHERE status = ? ORDER BY created_at DESC, id DESC", this::auction,
                AuctionStatus.ACTIVE);
    }

    /** The seller's listings still on the market, scheduled ones included. */
    @Override
    public List<Auction> getAuctionsBySeller(UUID sellerId) {
        // SCHEDULED rows count here and in getActiveListingCount, so both include listings that
        // have not started yet.
        return list("SELECT * FROM ah_auctions WHERE seller = ? AND status IN (?, ?) ORDER BY created_at DESC, id DESC",
                this::auction, sellerId, AuctionStatus.ACTIVE, AuctionStatus.SCHEDULED);
    }

    /** Active auctions whose item name or material contains the query, in any case. */
    @Override
    public List<Auction> searchAuctions(String query) {
        // Null becomes an empty term, giving %% which matches every non-null item name; " Iron
        // Ingot " becomes %iron ingot%.
        String q = "%" + (query == null ? "" : query.trim().toLowerCase()) + "%";
        // Material names use underscores, so the material pattern swaps spaces for _: %iron_ingot%
        // matches IRON_INGOT after LOWER, and _ is also LIKE's one-character wildcard there.
        return list("SELECT * FROM ah_auctions WHERE status = ? AND (LOWER(item_name) LIKE ? OR LOWER(material) LIKE ?)"
                + " ORDER BY created_at DESC, id DESC", this::auction, AuctionStatus.ACTIVE, q, q.replace(' ', '_'));
    }

    @Override
    public List<Auction> getAuctionsByCategory(AuctionCategory category) {
        // The category enum is bound by its name through prepare, matching the VARCHAR column.
        return list("SELECT * FROM ah_auctions WHERE status = ? AND category = ? ORDER BY created_at DESC, id DESC",
                this::auction, AuctionStatus.ACTIVE, category);
    }

    @Override
    public List<Auction> getExpiredAuctions() {
        // Returns rows still ACTIVE whose expires_at is now or earlier, oldest expiry first; they
        // stay ACTIVE until atomicExpire or another transition moves them.
        return list("SELECT * FROM ah_auctions WHERE status = ? AND expires_at <= ? ORDER BY expires_at, id",
                this::auction, AuctionStatus.ACTIVE, System.currentTimeMillis());
    }

    @Override
    public List<Auction> getScheduledAuctionsReady() {
        // Only the start time is tested, not expires_at, so a scheduled listing whose end has also
        // passed is still returned.
        return list("SELECT * FROM ah_auctions WHERE status = ? AND scheduled_start <= ? ORDER BY scheduled_start, id",
                this::auction, AuctionStatus.SCHEDULED, System.currentTimeMillis());
    }

    @Override
    public int countActiveAuctionsByMaterial(String material) {
        // Compares with the material column, which saveAuction and updateAuction fill with the
        // item's type name, e.g. DIAMOND.
        return (int) number("SELECT COUNT(*) FROM ah_auctions WHERE status = ? AND material = ?", AuctionStatus.ACTIVE, material);
    }

    @Override
    public int getActiveAuctionCount() {
        return (int) number("SELECT COUNT(*) FROM ah_auctions WHERE status = ?", AuctionStatus.ACTIVE);
    }

    @Override
    public int getActiveBuyOrderCount() {
        // OPEN_ORDER starts with a space and holds its only placeholder, so the current time is
        // the sole parameter here.
        return (int) number("SELECT COUNT(*) FROM ah_buy_orders WHERE" + OPEN_ORDER, System.currentTimeMillis());
    }

    @Override
    public Map<String, Double> getAveragePricesSince(long sinceTimestamp) {
        // Groups by the material column, not item_key, so variants of one material are averaged
        // together; the empty map is the fallback on failure.
        return read("SELECT material, AVG(price) FROM ah_price_history WHERE sold_at >= ? GROUP BY material ORDER BY material",
                new LinkedHashMap<>(), rs -> {
                    // A fresh map for each successful read, kept in the query's alphabetical order
                    // by LinkedHashMap.
                    Map<String, Double> out = new LinkedHashMap<>();
                    while (rs.next()) out.put(rs.getString(1), rs.getDouble(2));
                    return out;
                }, sinceTimestamp);
    }

    // ── Buy Orders ───────────────────────────────────────────────────

    @Override
    public int saveBuyOrder(BuyOrder o) {
        // Returns the new order id or -1; a null escrow is written as 0 through escrow(), since an
        // explicit NULL would break the NOT NULL column.
        return insert("INSERT INTO ah_buy_orders (buyer, buyer_name, item_type, nbt_data, unit_price, total_quantity,"
                + " filled_quantity, escrowed_amount, created_at, expires_at, cancelled) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                o.getBuyer(), o.getBuyerName(), o.getItemType(), o.getNbtData(), o.getUnitPrice(), o.getTotalQuantity(),
                o.getFilledQuantity(), escrow(o), o.getCreatedAt(), o.getExpiresAt(), o.isCancelled());
    }

    @Override
    public void updateBuyOrder(BuyOrder o) {
        // buyer, item_type and created_at are not rewritten; filled_quantity and escrowed_amount
        // take the object's values, replacing whatever atomicFillBuyOrder changed after the object
        // was read.
        update("UPDATE ah_buy_orders SET buyer_name = ?, nbt_data = ?, unit_price = ?, total_quantity = ?, filled_quantity = ?,"
                + " escrowed_amount = ?, expires_at = ?, cancelled = ? WHERE id = ?",
                o.getBuyerName(), o.getNbtData(), o.getUnitPrice(), o.getTotalQuantity(), o.getFilledQuantity(), escrow(o),
                o.getExpiresAt(), o.isCancelled(), o.getId());
    }

    @Override
    public List<BuyOrder> getActiveBuyOrders() {
        // Oldest first; the time test drops an order past expires_at from this list before
        // getExpiredBuyOrders has handled it.
        return list("SELECT * FROM ah_buy_orders WHERE" + OPEN_ORDER + " ORDER BY created_at, id", this::buyOrder,
                System.currentTimeMillis());
    }

    @Override
    public List<BuyOrder> getMatchingBuyOrders(Material material, double price) {
        // Converts the double through MoneyUtil.of and uses the BigDecimal overload, so both share
        // one query.
        return getMatchingBuyOrdersForSeller(material, MoneyUtil.of(price));
    }

    /** Open orders for the material that pay at least the price, best price first. */
    @Override
    public List<BuyOrder> getMatchingBuyOrdersForSeller(Material material, BigDecimal price) {
        // Example: open orders at 5.00, 6.00 and 4.00 with a seller price of 5.00 return the 6.00
        // order, then the 5.00 one; equal prices fall back to creation order.
        return list("SELECT * FROM ah_buy_orders WHERE item_type = ? AND unit_price >= ? AND" + OPEN_ORDER
                + " ORDER BY unit_price DESC, created_at, id", this::buyOrder, material, price, System.currentTimeMillis());
    }

    @Override
    public boolean atomicFillBuyOrder(int orderId, int quantity) {
        // A payment of 0 counts the fill but leaves escrowed_amount unchanged.
        return atomicFillBuyOrder(orderId, quantity, 0);
    }

    /** Escrow may go below zero when it was never charged (escrow off); unfill puts it back. */
    @Override
    public boolean atomicFillBuyOrder(int orderId, int quantity, double paymentAmount) {
        // quantity <= 0 returns false without a query. The WHERE clause checks room and the SET
        // applies the fill in one statement: total 10, filled 8, quantity 2 moves filled to 10 and
        // returns true; quantity 3 matches no row and returns false, as do a cancelled order and a
        // failed update. Expiry is not checked here.
        return quantity > 0 && update("UPDATE ah_buy_orders SET filled_quantity = filled_quantity + ?,"
                + " escrowed_amount = escrowed_amount - ? WHERE id = ? AND cancelled = 0 AND filled_quantity + ? <= total_quantity",
                quantity, MoneyUtil.of(paymentAmount), orderId, quantity) == 1;
    }

    @Override
    public void atomicUnfillBuyOrder(int orderId, int quantity, BigDecimal escrowRestore) {
        // The filled_quantity >= ? guard keeps the count from going negative; when it fails
        // nothing changes, and the ignored row count leaves the caller unaware.
        update("UPDATE ah_buy_orders SET filled_quantity = filled_quantity - ?, escrowed_amount = escrowed_amount + ?"
                + " WHERE id = ? AND filled_quantity >= ?", quantity, escrowRestore, orderId, quantity);
    }

    @Override
    public void updateBuyOrderEscrow(int orderId, BigDecimal escrowRemaining) {
        // Writes an absolute amount, not a difference.
        update("UPDATE ah_buy_orders SET escrowed_amount = ? WHERE id = ?", escrowRemaining, orderId);
    }

    @Override
    public List<BuyOrder> getActiveBuyOrdersByBuyer(UUID buyerId) {
        // Same open-order test as getActiveBuyOrders, narrowed to one buyer.
        return list("SELECT * FROM ah_buy_orders WHERE buyer = ? AND" + OPEN_ORDER + " ORDER BY created_at, id",
                this::buyOrder, buyerId, System.currentTimeMillis());
    }

    /** The buyer's orders still running, and any order with fills left to claim; newest first. */
    @Override
    public List<BuyOrder> getInboxBuyOrders(UUID playerUuid) {
        // The correlated subquery on alias o keeps a cancelled or expired order listed while any
        // of its fills is unclaimed; an unexpired, uncancelled order shows even when fully filled,
        // since the first branch has no fill test.
        return list("SELECT * FROM ah_buy_orders o WHERE buyer = ? AND ((cancelled = 0 AND expires_at > ?) OR EXISTS"
                + " (SELECT 1 FROM ah_buy_order_fills f WHERE f.order_id = o.id AND f.claimed = 0))"
                + " ORDER BY created_at DESC, id DESC", this::buyOrder, playerUuid, System.currentTimeMillis());
    }

    /**
     * Open demand per material: {remaining quantity (Long), best unit price (Double), order count
     * (Long)}, largest demand first, then by material name, so the key order is stable.
     */
    @Override
    public Map<String, Object[]> getAggregatedDemand() {
        // remaining sums total minus filled over open orders: DIAMOND orders of 64 with 16 filled
        // at 5.00 and of 10 unfilled at 6.00 give {58, 6.0, 2}. The empty map is the fallback.
        return read("SELECT item_type, SUM(total_quantity - filled_quantity) AS remaining, MAX(unit_price), COUNT(*)"
                + " FROM ah_buy_orders WHERE" + OPEN_ORDER + " GROUP BY item_type ORDER BY remaining DESC, item_type",
                new LinkedHashMap<>(), rs -> {
                    // Keys arrive in query order and LinkedHashMap keeps it.
                    Map<String, Object[]> out = new LinkedHashMap<>();
                    while (rs.next()) out.put(rs.getString(1), new Object[]{rs.getLong(2), rs.getDouble(3), rs.getLong(4)});
                    return out;
                }, System.currentTimeMillis());
    }

    @Override
    public double getAveragePriceLastN(String material, int lastN) {
        // The inner query takes the newest lastN sales by sold_at, id breaking ties, and the outer
        // AVG averages them; MySQL requires the alias t on the derived table. No history gives
        // NULL, read as 0.
        return number("SELECT AVG(price) FROM (SELECT price FROM ah_price_history WHERE item_key = ?"
                + " ORDER BY sold_at DESC, id DESC LIMIT ?) t", material, lastN);
    }

    @Override
    public int countActiveListingsBySeller(UUID sellerId) {
        // Same count as getActiveListingCount, scheduled listings included.
        return getActiveListingCount(sellerId);
    }

    // Seller and buyer figures come from SOLD transactions: the actor is the buyer, the target the seller.

    @Override
    public int countCompletedSalesBySeller(UUID sellerId) {
        return (int) number(SOLD_TX + "target_uuid = ?", TransactionAction.SOLD, sellerId);
    }

    @Override
    public int countPurchasesByBuyer(UUID buyerId) {
        return (int) number(SOLD_TX + "actor_uuid = ?", TransactionAction.SOLD, buyerId);
    }

    /** What the seller received: prices less tax. */
    @Override
    public double getTotalRevenueBySeller(UUID sellerId) {
        // Net of tax row by row: price 100 with tax 5 adds 95. No sales gives a NULL sum, returned
        // as 0.
        return number("SELECT SUM(price - tax) FROM ah_transactions WHERE action = ? AND target_uuid = ?",
                TransactionAction.SOLD, sellerId);
    }

    @Override
    public double getTotalSpentByBuyer(UUID buyerId) {
        // The full price, tax not subtracted; 0 when the buyer has no purchases.
        return number("SELECT SUM(price) FROM ah_transactions WHERE action = ? AND actor_uuid = ?", TransactionAction.SOLD, buyerId);
    }

    @Override
    public int countActiveBuyOrdersByBuyer(UUID buyerId) {
        return (int) number("SELECT COUNT(*) FROM ah_buy_orders WHERE buyer = ? AND" + OPEN_ORDER, buyerId, System.currentTimeMillis());
    }

    @Override
    public int countTotalBuyOrdersByBuyer(UUID buyerId) {
        // Every stored order of the buyer, whether cancelled, filled or expired.
        return (int) number("SELECT COUNT(*) FROM ah_buy_orders WHERE buyer = ?", buyerId);
    }

    @Override
    public List<BuyOrder> getBuyOrdersByMaterial(Material material) {
        // Same filter and order as getMatchingBuyOrdersForSeller, without the price floor.
        return list("SELECT * FROM ah_buy_orders WHERE item_type = ? AND" + OPEN_ORDER + " ORDER BY unit_price DESC, created_at, id",
                this::buyOrder, material, System.currentTimeMillis());
    }

    /** Past their expiry and not cancelled, fully filled ones included (their leftover escrow is refunded). */
    @Override
    public List<BuyOrder> getExpiredBuyOrders() {
        // The query changes nothing, so each row comes back on every call until its cancelled flag
        // is set or expires_at moves.
        return list("SELECT * FROM ah_buy_orders WHERE cancelled = 0 AND expires_at <= ? ORDER BY expires_at, id",
                this::buyOrder, System.currentTimeMillis());
    }

    @Override
    public BuyOrder getBuyOrderById(int id) {
        // Null when the id is unknown, the query fails or the row cannot be mapped.
        return one("SELECT * FROM ah_buy_orders WHERE id = ?", this::buyOrder, id);
    }

    /** Active auctions of the material whose unit price (price / quantity) is at most maxPrice, cheapest first. */
    @Override
    public List<Auction> getAuctionsByMaterialAndMaxPrice(String materialName, double maxPrice) {
        // Compares the total price with maxPrice × quantity so the filter needs no division:
        // maxPrice 2.5 and quantity 16 allow a price up to 40. The * 1.0 in ORDER BY keeps the
        // division fractional when SQLite holds both values as integers.
        return list("SELECT * FROM ah_auctions WHERE status = ? AND material = ? AND price <= ? * quantity"
                + " ORDER BY price * 1.0 / quantity, created_at, id", this::auction, AuctionStatus.ACTIVE, materialName, maxPrice);
    }

    @Override
    public void updateHighestBid(int auctionId, UUID bidderId, double bidAmount) {
        // Writes the values as given, with no comparison to the stored bid and no status test.
        update("UPDATE ah_auctions SET highest_bidder = ?, highest_bid = ? WHERE id = ?", bidderId, bidAmount, auctionId);
    }

    @Override
    public void updateAuctionExpiry(int auctionId, long newExpiry) {
        // The new expiry replaces the old one whatever the auction's status.
        update("UPDATE ah_auctions SET expires_at = ? WHERE id = ?", newExpiry, auctionId);
    }

    // ── Recommendation / History ─────────────────────────────────────
    // Lookups by "material" match the item key, which is the material name for plain items.

    @Override
    public void savePriceHistory(PriceHistory e) {
        // item_key falls back to the material name, so a DIAMOND entry with a null key is stored
        // under DIAMOND.
        update("INSERT INTO ah_price_history (material, item_key, price, sold_at) VALUES (?, ?, ?, ?)", e.getItemType(),
                e.getItemKey() != null ? e.getItemKey() : e.getItemType().name(), e.getPrice(), e.getSoldAt());
    }

    @Override
    public List<PriceHistory> getPriceHistory(String material, long since) {
        // The material argument is compared with item_key, not with the material column.
        return list("SELECT * FROM ah_price_history WHERE item_key = ? AND sold_at >= ? ORDER BY sold_at, id",
                this::history, material, since);
    }

    @Override
    public double getAveragePrice(String material, long since) {
        // No matching sales gives AVG NULL, returned as 0.
        return number("SELECT AVG(price) FROM ah_price_history WHERE item_key = ? AND sold_at >= ?", material, since);
    }

    @Override
    public List<PriceHistory> getAllPriceHistory(long since) {
        // Every item's history since the given time, oldest first.
        return list("SELECT * FROM ah_price_history WHERE sold_at >= ? ORDER BY sold_at, id", this::history, since);
    }

    /** Rows {epoch day (UTC), average price in cents, sale count} for today and the days - 1 before, oldest first. */
    @Override
    public List<long[]> getDailyAveragePrices(String material, int days) {
        // Start of the UTC day days - 1 days back: with days 7 and today being epoch day D, since
        // is day D - 6 at 00:00 UTC, seven calendar days in all; days 1 covers only today.
        long since = (System.currentTimeMillis() / DAY_MS - days + 1) * DAY_MS;
        // sold_at - sold_at % DAY_MS floors each sale to its UTC midnight; dividing by DAY_MS
        // gives the epoch day, and the average × 100, rounded, gives cents, so 12.5 becomes 1250.
        // Days without sales have no row. DAY_MS binds first, then material and since.
        return list("SELECT sold_at - sold_at % ? AS d, AVG(price), COUNT(*) FROM ah_price_history"
                + " WHERE item_key = ? AND sold_at >= ? GROUP BY d ORDER BY d",
                rs -> new long[]{rs.getLong(1) / DAY_MS, Math.round(rs.getDouble(2) * 100), rs.getLong(3)}, DAY_MS, material, since);
    }

    @Override
    public double getAllTimeHigh(String material) {
        // 0 when the item has no history, since MAX over no rows is NULL.
        return number("SELECT MAX(price) FROM ah_price_history WHERE item_key = ?", material);
    }

    @Override
    public double getAllTimeLow(String material) {
        // Same NULL-to-0 rule as getAllTimeHigh.
        return number("SELECT MIN(price) FROM ah_price_history WHERE item_key = ?", material);
    }

    @Override
    public long getTotalSalesCount() {
        // The count comes back as a double through number and is cast to long; a double holds
        // counts of this size exactly.
        return (long) number("SELECT COUNT(*) FROM ah_transactions WHERE action = ?", TransactionAction.SOLD);
    }

    /** Lowest unit price (price / quantity) among active auctions of the material; 0 when there is none. */
    @Override
    public double getCheapestActivePrice(Material material) {
        // quantity > 0 keeps zero-quantity rows out of the division.
        return number("SELECT MIN(price * 1.0 / quantity) FROM ah_auctions WHERE status = ? AND material = ? AND quantity > 0",
                AuctionStatus.ACTIVE, material);
    }

    /** Number of sales since the given time. */
    @Override
    public int getTransactionVolumeSince(long since) {
        // created_at >= since, so a sale at exactly since counts.
        return (int) number(SOLD_TX + "created_at >= ?", TransactionAction.SOLD, since);
    }

    // ── Auction (Silent Bids) ────────────────────────────────────────

    @Override
    public void saveSilentBid(SilentBid bid) {
        // One row per auction and bidder: a repeat bid replaces amount and placed_at, so a raised
        // bid also takes the later time for tie ordering.
        update(upsertBidSql(), bid.getAuctionId(), bid.getBidder(), bid.getAmount(), bid.getPlacedAt());
    }

    /** Highest first; on equal amounts the earlier bid ranks first. */
    @Override
    public List<SilentBid> getBidsForAuction(int auctionId) {
        // Example: 50 at time 2, 50 at time 1 and 40 rank as the time-1 50, the time-2 50, then
        // 40; id settles equal times.
        return list("SELECT * FROM ah_silent_bids WHERE auction_id = ? ORDER BY amount DESC, placed_at, id", this::bid, auctionId);
    }

    @Override
    public SilentBid getHighestBid(int auctionId) {
        // Loads all bids and keeps the first; null when there are none or the query failed.
        List<SilentBid> bids = getBidsForAuction(auctionId);
        return bids.isEmpty() ? null : bids.get(0);
    }

    @Override
    public SilentBid getPlayerBidForAuction(int auctionId, UUID playerId) {
        // The unique (auction_id, bidder) pair allows at most one matching row.
        return one("SELECT * FROM ah_silent_bids WHERE auction_id = ? AND bidder = ?", this::bid, auctionId, playerId);
    }

    // ── Atomic status updates ────────────────────────────────────────

    @Override
    public boolean atomicCancel(int auctionId) {
        // Only ACTIVE or SCHEDULED rows move to CANCELLED; a sold, expired or already cancelled
        // auction matches no row and gives false, as does a failed update.
        return update("UPDATE ah_auctions SET status = ? WHERE id = ? AND status IN (?, ?)",
                AuctionStatus.CANCELLED, auctionId, AuctionStatus.ACTIVE, AuctionStatus.SCHEDULED) == 1;
    }

    @Override
    public boolean atomicBuy(int auctionId) {
        // Same ACTIVE-to-SOLD move as atomicResolveAuction; whichever call runs first changes the
        // row and the other gets false.
        return transition(auctionId, AuctionStatus.SOLD);
    }

    /** Taking the whole remaining quantity also marks the auction SOLD. */
    @Override
    public boolean atomicPartialBuy(int auctionId, int quantityDecrement) {
        // status is assigned first: MySQL evaluates SET left to right, so it must still see the old quantity.
        return quantityDecrement > 0 && update("UPDATE ah_auctions SET status = CASE WHEN quantity = ? THEN ? ELSE status END,"
                + " quantity = quantity - ? WHERE id = ? AND status = ? AND quantity >= ?", quantityDecrement, AuctionStatus.SOLD,
                quantityDecrement, auctionId, AuctionStatus.ACTIVE, quantityDecrement) == 1;
    }

    @Override
    public void updateAuctionQuantityAndPrice(int auctionId, int quantity, double buyNowPrice) {
        // Overwrites both columns as given, without a status test.
        update("UPDATE ah_auctions SET quantity = ?, price = ? WHERE id = ?", quantity, buyNowPrice, auctionId);
    }

    /**
     * Sets the quantity and price the listing had before the partial buy, and reopens it if that buy
     * had sold it out.
     */
    @Override
    public void atomicRestorePartialBuy(int auctionId, int quantity, double price) {
        // Status is set back to ACTIVE only on rows that are ACTIVE or SOLD, so a cancelled or
        // expired listing is not reopened; the row count is ignored.
        update("UPDATE ah_auctions SET quantity = ?, price = ?, status = ? WHERE id = ? AND status IN (?, ?)",
                quantity, price, AuctionStatus.ACTIVE, auctionId, AuctionStatus.ACTIVE, AuctionStatus.SOLD);
    }

    @Override
    public boolean atomicExpire(int auctionId) {
        // ACTIVE to EXPIRED; false when the auction was already sold, cancelled or expired.
        return transition(auctionId, AuctionStatus.EXPIRED);
    }

    @Override
    public boolean atomicResolveAuction(int auctionId) {
        return transition(auctionId, AuctionStatus.SOLD);
    }

    /**
     * Compare-and-set on status: the row changes only while it is still ACTIVE, so among competing
     * transitions at most one returns true.
     */
    private boolean transition(int auctionId, AuctionStatus to) {
        return update("UPDATE ah_auctions SET status = ? WHERE id = ? AND status = ?", to, auctionId, AuctionStatus.ACTIVE) == 1;
    }

    // ── Active Listing Count ─────────────────────────────────────────

    @Override
    public int getActiveListingCount(UUID sellerId) {
        // Counts listings on the market or waiting to start.
        return (int) number("SELECT COUNT(*) FROM ah_auctions WHERE seller = ? AND status IN (?, ?)",
                sellerId, AuctionStatus.ACTIVE, AuctionStatus.SCHEDULED);
    }

    // ── Expired Items ────────────────────────────────────────────────

    @Override
    public void saveExpiredItem(UUID ownerId, int auctionId, ItemStack item, String itemName, long expiredAt) {
        // returned starts false, bound as 0 by prepare.
        update("INSERT INTO ah_expired_items (owner_uuid, auction_id, item, item_name, expired_at, returned)"
                + " VALUES (?, ?, ?, ?, ?, ?)", ownerId, auctionId, serialize(item), itemName, expiredAt, false);
    }

    @Override
    public List<ExpiredItem> getUnreturnedItems(UUID ownerId) {
        // Oldest expiry first; the mapper reads only id, auction_id, item and item_name.
        return list("SELECT * FROM ah_expired_items WHERE owner_uuid = ? AND returned = 0 ORDER BY expired_at, id",
                rs -> new ExpiredItem(rs.getInt("id"), rs.getInt("auction_id"), item(rs), rs.getString("item_name")), ownerId);
    }

    @Override
    public void markExpiredItemReturned(int id) {
        // Unconditional, unlike markBuyOrderFillClaimed, so it cannot report whether this call was
        // the one that marked the row.
        update("UPDATE ah_expired_items SET returned = 1 WHERE id = ?", id);
    }

    // ── Buy Order Fills ──────────────────────────────────────────────

    @Override
    public void saveBuyOrderFill(int buyOrderId, UUID buyerId, ItemStack item, int quantity, UUID sellerId,
                                 String sellerDisplayName, BigDecimal paymentPerItem) {
        // filled_at is taken from the clock here, not from the caller; paymentPerItem is stored as
        // unit_price.
        update("INSERT INTO ah_buy_order_fills (order_id, buyer_uuid, item, fill_quantity, seller_uuid, seller_name,"
                + " unit_price, filled_at, claimed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", buyOrderId, buyerId, serialize(item),
                quantity, sellerId, sellerDisplayName, paymentPerItem, System.currentTimeMillis(), false);
    }

    @Override
    public List<BuyOrderFill> getUnclaimedFills(UUID buyerId) {
        // Oldest fill first.
        return list("SELECT * FROM ah_buy_order_fills WHERE buyer_uuid = ? AND claimed = 0 ORDER BY filled_at, id", this::fill, buyerId);
    }

    @Override
    public List<BuyOrderFill> getUnclaimedFillsByOrder(int buyOrderId) {
        return list("SELECT * FROM ah_buy_order_fills WHERE order_id = ? AND claimed = 0 ORDER BY filled_at, id", this::fill, buyOrderId);
    }

    @Override
    public boolean markBuyOrderFillClaimed(int fillId) {
        // The claimed = 0 guard lets at most one call per fill get true; repeats, unknown ids and
        // failures return false.
        return update("UPDATE ah_buy_order_fills SET claimed = 1 WHERE id = ? AND claimed = 0", fillId) == 1;
    }

    @Override
    public int getUnclaimedFillCount(UUID buyerId) {
        return (int) number("SELECT COUNT(*) FROM ah_buy_order_fills WHERE buyer_uuid = ? AND claimed = 0", buyerId);
    }

    // ── Mailbox ──────────────────────────────────────────────────────

    @Override
    public int saveMailboxItem(UUID playerId, ItemStack item, String sourceName, String sourceType) {
        // Returns the new mailbox id or -1; created_at comes from the clock, sourceName goes into
        // item_name and sourceType into source.
        return insert("INSERT INTO ah_mailbox (player_uuid, item, item_name, source, created_at, claimed) VALUES (?, ?, ?, ?, ?, ?)",
                playerId, serialize(item), sourceName, sourceType, System.currentTimeMillis(), false);
    }

    @Override
    public List<MailboxItem> getUnclaimedMailbox(UUID playerId) {
        return list("SELECT * FROM ah_mailbox WHERE player_uuid = ? AND claimed = 0 ORDER BY created_at, id", this::mail, playerId);
    }

    @Override
    public List<MailboxItem> getUnclaimedMailboxPage(UUID playerId, int page, int pageSize) {
        // page counts from 0: page 2 with pageSize 9 gives OFFSET 18, the 19th to 27th unclaimed
        // items in getUnclaimedMailbox's order.
        return list("SELECT * FROM ah_mailbox WHERE player_uuid = ? AND claimed = 0 ORDER BY created_at, id LIMIT ? OFFSET ?",
                this::mail, playerId, pageSize, page * pageSize);
    }

    @Override
    public int markMailboxClaimed(int mailboxId) {
        // 1 when this call claimed the item; 0 when it was already claimed, does not exist or the
        // update failed, since max turns -1 into 0.
        return Math.max(0, update("UPDATE ah_mailbox SET claimed = 1 WHERE id = ? AND claimed = 0", mailboxId));
    }

    @Override
    public int getUnclaimedMailboxCount(UUID playerId) {
        return (int) number("SELECT COUNT(*) FROM ah_mailbox WHERE player_uuid = ? AND claimed = 0", playerId);
    }

    // ── Transactions ───────────────────────────────────────────────

    @Override
    public void saveTransaction(Transaction t) {
        // created_at takes the transaction's own timestamp, not the clock.
        update("INSERT INTO ah_transactions (auction_id, action, actor_uuid, actor_name, target_uuid, target_name, price, tax,"
                + " item_name, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", t.getAuctionId(), t.getAction(), t.getActorUuid(),
                t.getActorName(), t.getTargetUuid(), t.getTargetName(), t.getPrice(), t.getTax(), t.getItemName(), t.getTimestamp());
    }

    /** The player's transactions as actor or target, newest first. */
    @Override
    public List<Transaction> getTransactions(UUID playerId, int limit, int offset) {
        // playerId is bound twice, once per placeholder.
        return list("SELECT * FROM ah_transactions WHERE actor_uuid = ? OR target_uuid = ? ORDER BY created_at DESC, id DESC"
                + " LIMIT ? OFFSET ?", this::transaction, playerId, playerId, limit, offset);
    }

    @Override
    public List<Transaction> getRecentTransactions(int limit, int offset) {
        return list("SELECT * FROM ah_transactions ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?", this::transaction, limit, offset);
    }

    @Override
    public List<Transaction> getTransactionsByAuctionId(int auctionId) {
        // Oldest first, unlike the player and recent views.
        return list("SELECT * FROM ah_transactions WHERE auction_id = ? ORDER BY created_at, id", this::transaction, auctionId);
    }

    @Override
    public int purgeOldTransactions(long cutoffMillis) {
        // Deleted row count, with failure reported as 0.
        return Math.max(0, update("DELETE FROM ah_transactions WHERE created_at < ?", cutoffMillis));
    }

    // ── Auction Purge ──────────────────────────────────────────────────

    /** Only auctions that left the market (sold, expired, cancelled) are deleted. */
    @Override
    public int purgeOldAuctions(long cutoffMillis) {
        // Age is judged by created_at alone, whatever the expiry; the statuses are bound after the
        // cutoff in placeholder order.
        return Math.max(0, update("DELETE FROM ah_auctions WHERE created_at < ? AND status NOT IN (?, ?)",
                cutoffMillis, AuctionStatus.ACTIVE, AuctionStatus.SCHEDULED));
    }

    // ── Admin Stats ──────────────────────────────────────────────────

    /** Sales "today" count from local midnight; the top sellers are the five with most sales ever. */
    @Override
    public MarketStats getMarketStats() {
        // Local midnight in the JVM's default zone, while getDailyAveragePrices uses UTC days, so
        // the two can disagree about which sales fall in today.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        MarketStats stats = new MarketStats();
        stats.setTotalActive(getActiveAuctionCount());
        // Each figure is a separate query on its own connection, so the stats are not one
        // snapshot.
        stats.setSoldToday(getTransactionVolumeSince(midnight));
        // Gross value of today's sales, tax not subtracted; 0 when there are none.
        stats.setRevenueToday(number("SELECT SUM(price) FROM ah_transactions WHERE action = ? AND created_at >= ?",
                TransactionAction.SOLD, midnight));
        // Grouped by the stored seller name rather than the UUID; equal counts order
        // alphabetically, and at most five entries are kept in that order.
        stats.setTopSellers(read("SELECT target_name, COUNT(*) AS n FROM ah_transactions WHERE action = ? AND target_name IS NOT NULL"
                + " GROUP BY target_name ORDER BY n DESC, target_name LIMIT 5", new LinkedHashMap<>(), rs -> {
                    Map<String, Integer> out = new LinkedHashMap<>();
                    while (rs.next()) out.put(rs.getString(1), rs.getInt(2));
                    return out;
                }, TransactionAction.SOLD));
        return stats;
    }

    // ── Rows ─────────────────────────────────────────────────────────

    private Auction auction(ResultSet rs) throws SQLException {
        // Money columns come back as double here, unlike buy orders; an unknown status or category
        // makes valueOf throw, which read catches, so one bad row empties the whole list.
        return new Auction.Builder().id(rs.getInt("id")).seller(uuid(rs.getString("seller"))).sellerName(rs.getString("seller_name"))
                .item(item(rs)).itemName(rs.getString("item_name")).price(rs.getDouble("price")).quantity(rs.getInt("quantity"))
                .createdAt(rs.getLong("created_at")).expiresAt(rs.getLong("expires_at"))
                .status(AuctionStatus.valueOf(rs.getString("status"))).category(AuctionCategory.valueOf(rs.getString("category")))
                .scheduled(rs.getBoolean("scheduled")).scheduledStart(rs.getLong("scheduled_start"))
                .auctionType(rs.getString("auction_type")).highestBidder(uuid(rs.getString("highest_bidder")))
                .highestBid(rs.getDouble("highest_bid")).build();
    }

    /** Built through the setters: a stored row is taken as it is, without the builder's checks. */
    private BuyOrder buyOrder(ResultSet rs) throws SQLException {
        BuyOrder o = new BuyOrder();
        o.setId(rs.getInt("id"));
        o.setBuyer(uuid(rs.getString("buyer")));
        o.setBuyerName(rs.getString("buyer_name"));
        // An item_type that is not a Material constant throws and fails the whole query.
        o.setItemType(Material.valueOf(rs.getString("item_type")));
        o.setNbtData(rs.getString("nbt_data"));
        // money() keeps NULL as null and passes other values through MoneyUtil.round.
        o.setUnitPrice(money(rs, "unit_price"));
        o.setTotalQuantity(rs.getInt("total_quantity"));
        o.setFilledQuantity(rs.getInt("filled_quantity"));
        o.setEscrowedAmount(money(rs, "escrowed_amount"));
        o.setCreatedAt(rs.getLong("created_at"));
        o.setExpiresAt(rs.getLong("expires_at"));
        o.setCancelled(rs.getBoolean("cancelled"));
        return o;
    }

    private BuyOrderFill fill(ResultSet rs) throws SQLException {
        return new BuyOrderFill(rs.getInt("id"), rs.getInt("order_id"), uuid(rs.getString("buyer_uuid")), item(rs),
                rs.getInt("fill_quantity"), uuid(rs.getString("seller_uuid")), rs.getString("seller_name"),
                money(rs, "unit_price"), rs.getLong("filled_at"), rs.getBoolean("claimed"));
    }

    private MailboxItem mail(ResultSet rs) throws SQLException {
        // item_name here holds what saveMailboxItem wrote from sourceName.
        return new MailboxItem(rs.getInt("id"), uuid(rs.getString("player_uuid")), item(rs), rs.getString("item_name"),
                rs.getString("source"), rs.getLong("created_at"), rs.getBoolean("claimed"));
    }

    private PriceHistory history(ResultSet rs) throws SQLException {
        // material must name a Material constant; price is a DOUBLE column, read as double.
        return new PriceHistory(Material.valueOf(rs.getString("material")), rs.getString("item_key"), rs.getDouble("price"),
                rs.getLong("sold_at"));
    }

    private Transaction transaction(ResultSet rs) throws SQLException {
        return new Transaction.Builder().id(rs.getInt("id")).auctionId(rs.getInt("auction_id"))
                .action(TransactionAction.valueOf(rs.getString("action"))).actorUuid(uuid(rs.getString("actor_uuid")))
                .actorName(rs.getString("actor_name")).targetUuid(uuid(rs.getString("target_uuid")))
                .targetName(rs.getString("target_name")).price(rs.getDouble("price")).tax(rs.getDouble("tax"))
                .itemName(rs.getString("item_name")).timestamp(rs.getLong("created_at")).build();
    }

    private SilentBid bid(ResultSet rs) throws SQLException {
        return new SilentBid(rs.getInt("id"), rs.getInt("auction_id"), uuid(rs.getString("bidder")), rs.getDouble("amount"),
                rs.getLong("placed_at"));
    }

    private static ItemStack item(ResultSet rs) throws SQLException {
        // Each mapper that reads an item uses the column named item.
        return ItemSerializer.deserialize(rs.getString("item"));
    }

    private static String serialize(ItemStack item) {
        // Null stays null instead of reaching the serializer.
        return item == null ? null : ItemSerializer.serialize(item);
    }

    private static String material(ItemStack item) {
        return item == null ? null : item.getType().name();
    }

    private static BigDecimal escrow(BuyOrder o) {
        // A missing escrow is stored as zero.
        return o.getEscrowedAmount() != null ? o.getEscrowedAmount() : BigDecimal.ZERO;
    }

    private static UUID uuid(String s) {
        // Null stays null, as for highest_bidder; malformed text throws IllegalArgumentException,
        // which read catches like any mapping error.
        return s == null ? null : UUID.fromString(s);
    }

    private static BigDecimal money(ResultSet rs, String column) throws SQLException {
        BigDecimal v = rs.getBigDecimal(column);
        return v == null ? null : MoneyUtil.round(v);
    }

    // ── Statements ───────────────────────────────────────────────────

    /** Runs a query and hands its result set to the reader; on failure logs and returns the fallback. */
    private <T> T read(String sql, T fallback, Reader<T> reader, Object... params) {
        // Resources close in reverse order, result set, statement, then connection, which returns
        // it to the pool.
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = prepare(c, sql, false, params);
             ResultSet rs = ps.executeQuery()) {
            // The reader consumes the result set before it closes.
            return reader.read(rs);
        } catch (SQLException | RuntimeException e) {
            // RuntimeException is caught too, so mapping errors and a missing pool also land here.
            LOG.log(Level.SEVERE, "[Storage] Query failed: " + sql, e);
            return fallback;
        }
    }

    /**
     * The fallback is a new empty list, and the reader builds its own, so list never returns null.
     */
    private <T> List<T> list(String sql, Reader<T> row, Object... params) {
        return read(sql, new ArrayList<>(), rs -> {
            List<T> out = new ArrayList<>();
            while (rs.next()) out.add(row.read(rs));
            return out;
        }, params);
    }

    private <T> T one(String sql, Reader<T> row, Object... params) {
        // Only the first row is mapped; any further rows are ignored.
        return read(sql, null, rs -> rs.next() ? row.read(rs) : null, params);
    }

    /** The first column of the first row as a number; 0 for no row, NULL or failure. */
    private double number(String sql, Object... params) {
        // Callers cast the double to int or long for COUNT results.
        return read(sql, 0.0, rs -> rs.next() ? rs.getDouble(1) : 0.0, params);
    }

    /** Runs an INSERT, UPDATE or DELETE; returns the rows changed, or -1 on failure. */
    private int update(String sql, Object... params) {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = prepare(c, sql, false, params)) {
            // Row count: the conditional UPDATEs treat 1 as success; 0 means no row matched.
            return ps.executeUpdate();
        } catch (SQLException | RuntimeException e) {
            LOG.log(Level.SEVERE, "[Storage] Update failed: " + sql, e);
            // -1 separates failure from 0 matched rows, though callers testing == 1 treat both as
            // false.
            return -1;
        }
    }

    /** Runs an INSERT and returns the generated id, or -1 on failure. */
    private int insert(String sql, Object... params) {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = prepare(c, sql, true, params)) {
            // Generated keys are read after executeUpdate on the same statement.
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // -1 also when the driver returns no key.
                return keys.next() ? keys.getInt(1) : -1;
            }
        } catch (SQLException | RuntimeException e) {
            LOG.log(Level.SEVERE, "[Storage] Insert failed: " + sql, e);
            return -1;
        }
    }

    /** Binds UUIDs and enums as their names and booleans as 0/1. */
    private static PreparedStatement prepare(Connection c, String sql, boolean keys, Object... params) throws SQLException {
        // Generated keys are requested only for insert, the one helper that reads them.
        PreparedStatement ps = keys ? c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            // Enums are stored by name(), which the mappers' valueOf calls read back.
            if (p instanceof Enum<?> e) p = e.name();
            else if (p instanceof UUID) p = p.toString();
            else if (p instanceof Boolean b) p = b ? 1 : 0;
            // JDBC parameters are 1-based; other values, numbers, BigDecimal and null among them,
            // go to setObject unchanged.
            ps.setObject(i + 1, p);
        }
        return ps;
    }
}
