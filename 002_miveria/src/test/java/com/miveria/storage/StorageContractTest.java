/*
 * Defines one behavioural suite that every storage backend must pass. A subclass supplies open(),
 * and each test gets a fresh backend that start() initializes and stop() shuts down. Tests write
 * rows through the StorageProvider and read them back through its queries. Helpers build auctions,
 * buy orders and sales with fixed names and the per-instance now timestamp, so expected ids,
 * orderings, sums and time windows can be worked out by hand. Nested groups cover auctions, buy
 * orders, price history and transactions. The mailbox, silent bid, expired item and market stats
 * tests sit at top level.
 */
package com.miveria.storage;

import com.miveria.config.AuctionConfig;
import com.miveria.model.Auction;
import com.miveria.model.AuctionCategory;
import com.miveria.model.AuctionStatus;
import com.miveria.model.BuyOrder;
import com.miveria.model.BuyOrderFill;
import com.miveria.model.MailboxItem;
import com.miveria.model.MarketStats;
import com.miveria.model.PriceHistory;
import com.miveria.model.SilentBid;
import com.miveria.model.Transaction;
import com.miveria.model.TransactionAction;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The contract the callers rely on, run against each backend by a subclass that builds it through
 * StorageFactory from a config.yml, on an empty database.
 */
abstract class StorageContractTest {

    /**
     * Millisecond spans, matching the epoch-millisecond timestamps the tests store.
     */
    static final long HOUR = 3_600_000L, DAY = 86_400_000L;
    /**
     * These are random on each run, so tests compare ids and player roles rather than fixed
     * values; name() gives each one a display name.
     */
    static final UUID ALICE = UUID.randomUUID(), BOB = UUID.randomUUID(), CAROL = UUID.randomUUID();
    static final Material EMERALD = Material.EMERALD, REDSTONE = Material.REDSTONE, CHEST = Material.CHEST;

    /**
     * Taken once per test instance, so every timestamp within one test is relative to the same
     * instant. Window edges such as now - 1 or now + DAY therefore stay on a known side of any
     * cutoff.
     */
    final long now = System.currentTimeMillis();
    /**
     * This is the backend under test. It stays null if open() aborted or threw, which is why
     * stop() checks it.
     */
    StorageProvider s;
    /**
     * JUnit gives each test its own directory, so config.yml and anything else written there do
     * not carry over between tests.
     */
    @TempDir
    File dataFolder;

    abstract StorageProvider open() throws Exception;

    /** The backend StorageFactory makes for a plugin (of the stand-in server) with this config.yml. */
    StorageProvider fromConfig(String configYml) throws Exception {
        // The file is written before the plugin is loaded, so the configuration the factory reads
        // is exactly this text.
        Files.writeString(new File(dataFolder, "config.yml").toPath(), configYml);
        // The loader is given no server. It instantiates Host, which the description names as the
        // main class, with dataFolder as the plugin's folder.
        JavaPlugin plugin = new JavaPluginLoader(null).loadPlugin(
                new PluginDescriptionFile("AuctionHouse", "test", Host.class.getName()), dataFolder, getClass().getClassLoader());
        return StorageFactory.create(new AuctionConfig(plugin), dataFolder);
    }

    /**
     * An empty plugin class, public and static so the loader can construct it by name.
     */
    public static class Host extends JavaPlugin {
    }

    @BeforeEach
    void start() throws Exception {
        // Every test body runs only after open() has built the backend and initialize() has
        // prepared it.
        s = open();
        s.initialize();
    }

    @AfterEach
    void stop() {
        if (s != null) s.shutdown();
    }

    /**
     * Every listing holds a stack of two items whatever qty says, and its item name is "Fine" plus
     * the material name in lowercase, which the search test relies on. Only redstone is
     * categorized REDSTONE, everything else MISC. Each listing is created at now and expires one
     * day later.
     */
    Auction auction(UUID seller, Material m, double price, int qty, AuctionStatus status) {
        return new Auction.Builder().seller(seller).sellerName(name(seller)).item(new ItemStack(m, 2))
                .itemName("Fine " + m.name().toLowerCase()).price(price).quantity(qty).createdAt(now).expiresAt(now + DAY)
                .status(status).category(m == REDSTONE ? AuctionCategory.REDSTONE : AuctionCategory.MISC).build();
    }

    int save(Auction a) {
        int id = s.saveAuction(a);
        // The test fails unless the backend returned a positive generated id.
        assertTrue(id > 0);
        return id;
    }

    int save(UUID seller, Material m, double price, int qty) {
        return save(auction(seller, m, price, qty, AuctionStatus.ACTIVE));
    }

    BuyOrder order(UUID buyer, Material m, String unit, int total, int filled, long expiresAt) {
        // Escrow is the unit price times the unfilled quantity, e.g. 7.00 with 4 total and 0
        // filled gives 28.00, so every stored order starts with consistent figures.
        return new BuyOrder.Builder().buyer(buyer).buyerName(name(buyer)).itemType(m).unitPrice(new BigDecimal(unit))
                .totalQuantity(total).filledQuantity(filled).escrowedAmount(new BigDecimal(unit).multiply(BigDecimal.valueOf(total - filled)))
                .createdAt(now).expiresAt(expiresAt).build();
    }

    int save(BuyOrder o) {
        int id = s.saveBuyOrder(o);
        assertTrue(id > 0);
        // Writes the generated id back into the caller's object as well as returning it.
        o.setId(id);
        return id;
    }

    void sale(int auctionId, UUID buyer, UUID seller, double price, double tax, long at) {
        // Records a SOLD transaction with the buyer as actor and the seller as target, which is
        // the shape the seller and buyer figures count.
        s.saveTransaction(new Transaction.Builder().auctionId(auctionId).action(TransactionAction.SOLD).actorUuid(buyer)
                .actorName(name(buyer)).targetUuid(seller).targetName(name(seller)).price(price).tax(tax).itemName("gem")
                .timestamp(at).build());
    }

    static String name(UUID id) {
        // Any id other than ALICE or BOB reads as Carol.
        return id.equals(ALICE) ? "Alice" : id.equals(BOB) ? "Bob" : "Carol";
    }

    static List<Integer> ids(List<Auction> auctions) {
        return auctions.stream().map(Auction::getId).toList();
    }

    static List<Integer> orderIds(List<BuyOrder> orders) {
        return orders.stream().map(BuyOrder::getId).toList();
    }

    /**
     * JUnit runs the outer start and stop around every test in nested classes too, so each nested
     * test also sees a fresh backend.
     */
    @Nested
    class Auctions {

        @Test
        void savedAuctionReadsBackAndIsFoundByItsQueries() {
            int a = save(ALICE, EMERALD, 30, 3);
            int b = save(BOB, REDSTONE, 10, 1);
            save(auction(ALICE, CHEST, 5, 1, AuctionStatus.SOLD));

            Auction read = s.getAuction(a);
            assertEquals(ALICE, read.getSeller());
            assertEquals("Alice", read.getSellerName());
            assertEquals(EMERALD, read.getItem().getType());
            assertEquals(2, read.getItem().getAmount());
            assertEquals(30.0, read.getPrice());
            assertEquals(3, read.getQuantity());
            assertEquals(AuctionStatus.ACTIVE, read.getStatus());

            // Both active listings share the same createdAt, and the later-saved b is expected
            // first. The SOLD chest appears in none of the active queries.
            assertEquals(List.of(b, a), ids(s.getActiveAuctions()));
            assertEquals(2, s.getActiveAuctionCount());
            assertEquals(List.of(a), ids(s.getAuctionsBySeller(ALICE)));
            assertEquals(1, s.getActiveListingCount(ALICE));
            assertEquals(List.of(b), ids(s.getAuctionsByCategory(AuctionCategory.REDSTONE)));
            assertEquals(1, s.countActiveAuctionsByMaterial("EMERALD"));
            // Search ignores case against the item name "Fine emerald". The chest search finds
            // nothing because its only listing is SOLD.
            assertEquals(List.of(a), ids(s.searchAuctions("fine EMER")));
            assertEquals(List.of(b), ids(s.searchAuctions("redstone")));
            assertTrue(s.searchAuctions("chest").isEmpty());
        }

        @Test
        void updatesReachTheStoredRow() {
            int id = save(ALICE, EMERALD, 30, 3);
            Auction a = s.getAuction(id);
            a.setPrice(42.5);
            a.setStatus(AuctionStatus.CANCELLED);
            s.updateAuction(a);
            // The highest bid and the expiry each have their own update call, and all three writes
            // are checked together below.
            s.updateHighestBid(id, BOB, 12.25);
            s.updateAuctionExpiry(id, now + HOUR);

            Auction read = s.getAuction(id);
            assertEquals(42.5, read.getPrice());
            assertEquals(AuctionStatus.CANCELLED, read.getStatus());
            assertEquals(BOB, read.getHighestBidder());
            assertEquals(12.25, read.getHighestBid());
            assertEquals(now + HOUR, read.getExpiresAt());
        }

        @Test
        void statusTransitionsApplyOnlyFromTheirStartingState() {
            int a = save(ALICE, EMERALD, 30, 1), b = save(ALICE, EMERALD, 30, 1), c = save(ALICE, EMERALD, 30, 1);
            int scheduled = save(auction(ALICE, EMERALD, 30, 1, AuctionStatus.SCHEDULED));

            // Each atomic call changes status only from its allowed starting state and reports
            // whether it did. A second cancel, or a buy on a cancelled listing, returns false.
            assertTrue(s.atomicCancel(a));
            assertFalse(s.atomicCancel(a));
            assertFalse(s.atomicBuy(a));
            // Cancel is also allowed from SCHEDULED.
            assertTrue(s.atomicCancel(scheduled));

            assertTrue(s.atomicBuy(b));
            // Once a listing is SOLD, expiry, resolution and cancel all return false, and the
            // status stays SOLD.
            assertFalse(s.atomicExpire(b));
            assertFalse(s.atomicResolveAuction(b));
            assertFalse(s.atomicCancel(b));
            assertEquals(AuctionStatus.SOLD, s.getAuction(b).getStatus());

            assertTrue(s.atomicExpire(c));
            // An EXPIRED listing cannot be resolved either.
            assertFalse(s.atomicResolveAuction(c));
            assertEquals(AuctionStatus.EXPIRED, s.getAuction(c).getStatus());
        }

        @Test
        void partialBuyTakesQuantitySellsOutAtZeroAndRestores() {
            int id = save(ALICE, EMERALD, 50, 5);
            // Worked trace: taking 2 of 5 leaves 3. Asking 4 of the remaining 3 fails and leaves
            // the row alone.
            assertTrue(s.atomicPartialBuy(id, 2));
            assertEquals(3, s.getAuction(id).getQuantity());
            assertFalse(s.atomicPartialBuy(id, 4));
            // Sets quantity 3 and price 30, the same values the restore below brings back.
            s.updateAuctionQuantityAndPrice(id, 3, 30);
            assertEquals(30.0, s.getAuction(id).getPrice());

            // Taking the last 3 brings the quantity to zero and marks the listing SOLD, after
            // which even a request for 1 fails.
            assertTrue(s.atomicPartialBuy(id, 3));
            assertEquals(AuctionStatus.SOLD, s.getAuction(id).getStatus());
            assertFalse(s.atomicPartialBuy(id, 1));

            // Restoring 3 at price 30 reopens the sold listing as ACTIVE with that quantity and
            // price.
            s.atomicRestorePartialBuy(id, 3, 30);
            Auction back = s.getAuction(id);
            assertEquals(AuctionStatus.ACTIVE, back.getStatus());
            assertEquals(3, back.getQuantity());
            assertEquals(30.0, back.getPrice());
        }

        @Test
        void expiredAndScheduledListingsAreFoundWhenDue() {
            // due expired a millisecond ago and is the only listing returned as expired. The plain
            // listing saved next expires in a day.
            Auction due = auction(ALICE, EMERALD, 1, 1, AuctionStatus.ACTIVE);
            due.setExpiresAt(now - 1);
            int dueId = save(due);
            save(ALICE, EMERALD, 1, 1);
            // start is flagged scheduled with a start time a millisecond ago, so it is ready.
            // later starts in an hour and is not returned.
            Auction start = auction(BOB, EMERALD, 1, 1, AuctionStatus.SCHEDULED);
            start.setScheduled(true);
            start.setScheduledStart(now - 1);
            int startId = save(start);
            Auction later = auction(BOB, EMERALD, 1, 1, AuctionStatus.SCHEDULED);
            later.setScheduledStart(now + HOUR);
            save(later);

            assertEquals(List.of(dueId), ids(s.getExpiredAuctions()));
            assertEquals(List.of(startId), ids(s.getScheduledAuctionsReady()));
        }

        @Test
        void materialQueriesCompareUnitPrices() {
            // These queries compare price divided by quantity: 30/3 = 10 per unit and 24/2 = 12. A
            // cap of 11 admits only ten, a cap of 12 admits both with the cheapest first, and the
            // cheapest unit price is 10.0. The SOLD listing at 5 per unit is ignored.
            int ten = save(ALICE, EMERALD, 30, 3);
            int twelve = save(BOB, EMERALD, 24, 2);
            save(auction(BOB, EMERALD, 5, 1, AuctionStatus.SOLD));
            save(BOB, REDSTONE, 1, 1);

            assertEquals(List.of(ten), ids(s.getAuctionsByMaterialAndMaxPrice("EMERALD", 11)));
            assertEquals(List.of(ten, twelve), ids(s.getAuctionsByMaterialAndMaxPrice("EMERALD", 12)));
            assertEquals(10.0, s.getCheapestActivePrice(EMERALD), 1e-9);
            // A material with no active listing gives 0.0.
            assertEquals(0.0, s.getCheapestActivePrice(CHEST));
        }
    }

    @Nested
    class BuyOrders {

        @Test
        void openOrdersAreMatchedBestPriceFirst() {
            // Of six orders only cheap, dear and red are open. The 9.00 order is cancelled, one
            // 8.00 order expired a millisecond ago, and the other 8.00 order is fully filled at 2
            // of 2.
            int cheap = save(order(ALICE, EMERALD, "5.00", 10, 0, now + DAY));
            int dear = save(order(BOB, EMERALD, "7.00", 4, 0, now + DAY));
            BuyOrder cancelled = order(ALICE, EMERALD, "9.00", 1, 0, now + DAY);
            cancelled.setCancelled(true);
            save(cancelled);
            save(order(ALICE, EMERALD, "8.00", 1, 0, now - 1));
            save(order(ALICE, EMERALD, "8.00", 2, 2, now + DAY));
            int red = save(order(ALICE, REDSTONE, "9.00", 1, 0, now + DAY));

            // A match needs a unit price at or above the seller's asking price, highest first. At
            // 5.00 both dear (7.00) and cheap (5.00) match; at 6.00 only dear does.
            assertEquals(List.of(dear, cheap), orderIds(s.getMatchingBuyOrdersForSeller(EMERALD, new BigDecimal("5.00"))));
            assertEquals(List.of(dear), orderIds(s.getMatchingBuyOrdersForSeller(EMERALD, new BigDecimal("6.00"))));
            assertEquals(List.of(dear, cheap), orderIds(s.getBuyOrdersByMaterial(EMERALD)));
            // Alice's active orders come back in the order they were saved. Her total count of 5
            // also includes the cancelled, expired and filled orders.
            assertEquals(List.of(cheap, red), orderIds(s.getActiveBuyOrdersByBuyer(ALICE)));
            assertEquals(3, s.getActiveBuyOrders().size());
            assertEquals(3, s.getActiveBuyOrderCount());
            assertEquals(2, s.countActiveBuyOrdersByBuyer(ALICE));
            assertEquals(5, s.countTotalBuyOrdersByBuyer(ALICE));

            BuyOrder read = s.getBuyOrderById(dear);
            assertEquals(BOB, read.getBuyer());
            // compareTo ignores scale, which equals would also compare, so 7.00 matches however
            // many decimals the backend returns.
            assertEquals(0, new BigDecimal("7.00").compareTo(read.getUnitPrice()));
            assertEquals(0, new BigDecimal("28.00").compareTo(read.getEscrowedAmount()));
        }

        @Test
        void fillsMoveQuantityAndEscrowAndNeverOverfill() {
            int id = save(order(ALICE, EMERALD, "5.00", 10, 0, now + DAY));
            // Filling 4 of 10 for 20.0 takes 20 from the 50.00 escrow, leaving 30.00. A request
            // for 7 more is refused because only 6 remain.
            assertTrue(s.atomicFillBuyOrder(id, 4, 20.0));
            BuyOrder o = s.getBuyOrderById(id);
            assertEquals(4, o.getFilledQuantity());
            assertEquals(0, new BigDecimal("30.00").compareTo(o.getEscrowedAmount()));
            assertFalse(s.atomicFillBuyOrder(id, 7, 35.0));

            // Unfilling reverses the fill: the filled count drops back to 0 and the 20.00 returns
            // to escrow, giving 50.00 again.
            s.atomicUnfillBuyOrder(id, 4, new BigDecimal("20.00"));
            o = s.getBuyOrderById(id);
            assertEquals(0, o.getFilledQuantity());
            assertEquals(0, new BigDecimal("50.00").compareTo(o.getEscrowedAmount()));

            // All 10 now fit because of the unfill. The escrow is then set to zero explicitly.
            assertTrue(s.atomicFillBuyOrder(id, 10, 45.0));
            assertTrue(s.getBuyOrderById(id).isFullyFilled());
            s.updateBuyOrderEscrow(id, BigDecimal.ZERO);
            assertEquals(0, BigDecimal.ZERO.compareTo(s.getBuyOrderById(id).getEscrowedAmount()));

            int other = save(order(ALICE, EMERALD, "5.00", 10, 0, now + DAY));
            BuyOrder c = s.getBuyOrderById(other);
            c.setCancelled(true);
            s.updateBuyOrder(c);
            // A cancelled order accepts no fill, even with quantity left.
            assertFalse(s.atomicFillBuyOrder(other, 1, 5.0));
        }

        @Test
        void demandIsSummedPerMaterialInAStableOrder() {
            // Remaining quantities: Alice's emerald order has 10 - 4 = 6 left, plus Bob's 2,
            // giving 8. The expired chest order is left out, so chest also totals 8, and redstone
            // totals 20.
            save(order(ALICE, EMERALD, "5.00", 10, 4, now + DAY));
            save(order(BOB, EMERALD, "7.00", 2, 0, now + DAY));
            save(order(BOB, REDSTONE, "1.00", 20, 0, now + DAY));
            save(order(BOB, CHEST, "3.00", 8, 0, now + DAY));
            save(order(BOB, CHEST, "9.00", 50, 0, now - 1));

            Map<String, Object[]> demand = s.getAggregatedDemand();
            // Keys are read in the map's iteration order: redstone's 20 comes first, then chest
            // ahead of emerald at the tie of 8. The emerald entry holds total quantity 8, top unit
            // price 7.0 and 2 orders.
            assertEquals(List.of("REDSTONE", "CHEST", "EMERALD"), List.copyOf(demand.keySet()));
            Object[] emerald = demand.get("EMERALD");
            assertEquals(8, ((Number) emerald[0]).intValue());
            assertEquals(7.0, ((Number) emerald[1]).doubleValue());
            assertEquals(2, ((Number) emerald[2]).intValue());
        }

        @Test
        void expiredOrdersIncludeFilledOnesButNotCancelled() {
            // Expired orders include one filled 10 of 10, but not the cancelled one or the order
            // that runs for another day. Results come back in the order they were saved.
            int open = save(order(ALICE, EMERALD, "5.00", 10, 0, now - 1));
            int filled = save(order(ALICE, EMERALD, "5.00", 10, 10, now - 1));
            BuyOrder cancelled = order(ALICE, EMERALD, "5.00", 10, 0, now - 1);
            cancelled.setCancelled(true);
            save(cancelled);
            save(order(ALICE, EMERALD, "5.00", 10, 0, now + DAY));

            assertEquals(List.of(open, filled), orderIds(s.getExpiredBuyOrders()));
        }

        @Test
        void fillsAreClaimedOnceAndKeepTheirOrderInTheInbox() {
            int id = save(order(ALICE, EMERALD, "5.00", 10, 0, now + DAY));
            BuyOrder o = s.getBuyOrderById(id);
            o.setCancelled(true);
            s.updateBuyOrder(o);
            // A cancelled order with no fills does not appear in the inbox. Once an unclaimed fill
            // is saved it appears, even though it is cancelled.
            assertTrue(s.getInboxBuyOrders(ALICE).isEmpty());

            s.saveBuyOrderFill(id, ALICE, new ItemStack(EMERALD, 1), 6, BOB, "Bob", new BigDecimal("4.50"));
            assertEquals(List.of(id), orderIds(s.getInboxBuyOrders(ALICE)));
            assertEquals(1, s.getUnclaimedFillCount(ALICE));
            BuyOrderFill fill = s.getUnclaimedFills(ALICE).get(0);
            assertEquals(id, fill.getOrderId());
            assertEquals(6, fill.getFillQuantity());
            assertEquals(BOB, fill.getSellerUuid());
            assertEquals(EMERALD, fill.getItem().getType());
            assertEquals(0, new BigDecimal("4.50").compareTo(fill.getUnitPrice()));
            assertEquals(1, s.getUnclaimedFillsByOrder(id).size());

            // The first claim reports true and the second false, so a fill is handed out only
            // once. With no fill left unclaimed, the order drops out of the inbox.
            assertTrue(s.markBuyOrderFillClaimed(fill.getId()));
            assertFalse(s.markBuyOrderFillClaimed(fill.getId()));
            assertEquals(0, s.getUnclaimedFillCount(ALICE));
            assertTrue(s.getInboxBuyOrders(ALICE).isEmpty());
        }
    }

    @Test
    void mailboxPagesOldestFirstAndClaimsOnce() {
        // Alice gets three items and Bob one, and Bob's item must not show up in her count or her
        // pages.
        int first = s.saveMailboxItem(ALICE, new ItemStack(EMERALD, 3), "Emerald", "expired:1");
        int second = s.saveMailboxItem(ALICE, new ItemStack(CHEST, 1), "Chest", "purchase:2");
        int third = s.saveMailboxItem(ALICE, new ItemStack(REDSTONE, 5), "Dust", "purchase:3");
        s.saveMailboxItem(BOB, new ItemStack(CHEST, 1), "Chest", "purchase:4");
        assertTrue(first > 0);
        assertEquals(3, s.getUnclaimedMailboxCount(ALICE));

        // Pages are numbered from 0 with size 2: page 0 holds the two oldest items and page 1
        // holds the third.
        List<MailboxItem> page = s.getUnclaimedMailboxPage(ALICE, 0, 2);
        assertEquals(List.of(first, second), page.stream().map(MailboxItem::getId).toList());
        assertEquals(List.of(third), s.getUnclaimedMailboxPage(ALICE, 1, 2).stream().map(MailboxItem::getId).toList());
        assertEquals("expired:1", page.get(0).getSource());
        assertEquals(3, page.get(0).getItem().getAmount());

        // Returns the number of rows claimed: 1 the first time, 0 once the item is already
        // claimed.
        assertEquals(1, s.markMailboxClaimed(first));
        assertEquals(0, s.markMailboxClaimed(first));
        assertEquals(List.of(second, third), s.getUnclaimedMailbox(ALICE).stream().map(MailboxItem::getId).toList());
    }

    @Nested
    class PriceHistories {

        @Test
        void averagesFollowTheWindowAndTheItemKey() {
            // Only the emerald rows at 2 days and 1 hour fall inside the week, so the average is
            // (20 + 30) / 2 = 25, and the last two rows are the same pair. The row of 100 sits
            // under its own item key, EMERALD:Gem.
            s.savePriceHistory(new PriceHistory(EMERALD, 10, now - 10 * DAY));
            s.savePriceHistory(new PriceHistory(EMERALD, 20, now - 2 * DAY));
            s.savePriceHistory(new PriceHistory(EMERALD, 30, now - HOUR));
            s.savePriceHistory(new PriceHistory(EMERALD, "EMERALD:Gem", 100, now));
            long week = now - 7 * DAY;

            assertEquals(25.0, s.getAveragePrice("EMERALD", week), 1e-9);
            assertEquals(25.0, s.getAveragePriceLastN("EMERALD", 2), 1e-9);
            assertEquals(100.0, s.getAveragePrice("EMERALD:Gem", week), 1e-9);
            // An item with no rows gives 0.0.
            assertEquals(0.0, s.getAveragePrice("CHEST", week));
            // High and low ignore the window, so the 10-day-old price of 10 is the low. The Gem
            // row's 100 is not counted under EMERALD.
            assertEquals(30.0, s.getAllTimeHigh("EMERALD"));
            assertEquals(10.0, s.getAllTimeLow("EMERALD"));
            assertEquals(2, s.getPriceHistory("EMERALD", week).size());
            // All three rows inside the week count whatever their key, and the per-material
            // average groups them by material: (20 + 30 + 100) / 3 = 50.
            assertEquals(3, s.getAllPriceHistory(week).size());
            assertEquals(Map.of("EMERALD", 50.0), s.getAveragePricesSince(week));
        }

        @Test
        void dailyAveragesAreOneRowPerUtcDayInCents() {
            // today is the UTC day number counted from the epoch.
            long today = now / DAY;
            s.savePriceHistory(new PriceHistory(EMERALD, 10, today * DAY));
            s.savePriceHistory(new PriceHistory(EMERALD, 20.5, today * DAY + 1));
            s.savePriceHistory(new PriceHistory(EMERALD, 5, (today - 3) * DAY + 5));
            s.savePriceHistory(new PriceHistory(EMERALD, 99, (today - 7) * DAY));

            // A window of 7 takes today-3 and today but not today-7. Each row is {day, average in
            // cents, count}: 5 gives 500 and (10 + 20.5) / 2 = 15.25 gives 1525, oldest day first.
            List<long[]> rows = s.getDailyAveragePrices("EMERALD", 7);
            assertEquals(2, rows.size());
            assertArrayEquals(new long[]{today - 3, 500, 1}, rows.get(0));
            assertArrayEquals(new long[]{today, 1525, 2}, rows.get(1));
        }
    }

    @Nested
    class Transactions {

        @Test
        void aPlayersTransactionsPageNewestFirst() {
            // Alice buys even-numbered sales (from Carol) and Bob buys odd-numbered ones (from
            // Alice), each stamped now minus (10 - i) hours. Alice therefore takes part in all
            // five, and sale 6 is the newest overall.
            for (int i = 1; i <= 5; i++) sale(i, i % 2 == 0 ? ALICE : BOB, i % 2 == 0 ? CAROL : ALICE, i, 0, now - (10 - i) * HOUR);
            sale(6, BOB, CAROL, 6, 0, now);

            // The arguments are limit then offset: limit 2 at offset 0 gives sales 5 and 4, and
            // offset 2 gives 3 and 2.
            assertEquals(List.of(5, 4), s.getTransactions(ALICE, 2, 0).stream().map(Transaction::getAuctionId).toList());
            assertEquals(List.of(3, 2), s.getTransactions(ALICE, 2, 2).stream().map(Transaction::getAuctionId).toList());
            assertEquals(List.of(6, 5), s.getRecentTransactions(2, 0).stream().map(Transaction::getAuctionId).toList());

            Transaction t = s.getTransactionsByAuctionId(4).get(0);
            assertEquals(TransactionAction.SOLD, t.getAction());
            assertEquals(ALICE, t.getActorUuid());
            assertEquals("Carol", t.getTargetName());
            assertEquals(4.0, t.getPrice());
            // Sale 4 was stamped now - (10 - 4) hours.
            assertEquals(now - 6 * HOUR, t.getTimestamp());
        }

        @Test
        void sellerAndBuyerFiguresComeFromSales() {
            sale(1, BOB, ALICE, 100, 5, now - 2 * DAY);
            sale(2, CAROL, ALICE, 50, 2.5, now - HOUR);
            sale(3, ALICE, BOB, 20, 0, now);
            s.saveTransaction(new Transaction.Builder().auctionId(4).action(TransactionAction.CREATED).actorUuid(ALICE)
                    .actorName("Alice").price(70).build());

            // Alice sold twice, and her revenue is net of tax: 100 - 5 + 50 - 2.5 = 142.5. The
            // CREATED row counts in none of these sales figures. Volume since a day ago covers
            // sales 2 and 3 only.
            assertEquals(2, s.countCompletedSalesBySeller(ALICE));
            assertEquals(142.5, s.getTotalRevenueBySeller(ALICE), 1e-9);
            assertEquals(1, s.countPurchasesByBuyer(ALICE));
            assertEquals(20.0, s.getTotalSpentByBuyer(ALICE), 1e-9);
            assertEquals(3, s.getTotalSalesCount());
            assertEquals(2, s.getTransactionVolumeSince(now - DAY));
        }

        @Test
        void purgesDeleteOnlyOldFinishedRowsAndCountThem() {
            sale(1, BOB, ALICE, 1, 0, now - 40 * DAY);
            sale(2, BOB, ALICE, 1, 0, now - 31 * DAY);
            sale(3, BOB, ALICE, 1, 0, now);
            Auction oldSold = auction(ALICE, EMERALD, 1, 1, AuctionStatus.SOLD);
            oldSold.setCreatedAt(now - 40 * DAY);
            save(oldSold);
            Auction oldActive = auction(ALICE, EMERALD, 1, 1, AuctionStatus.ACTIVE);
            oldActive.setCreatedAt(now - 40 * DAY);
            int active = save(oldActive);
            save(auction(ALICE, EMERALD, 1, 1, AuctionStatus.EXPIRED));

            long cutoff = now - 30 * DAY;
            // With a 30-day cutoff, the sales at 40 and 31 days are deleted and today's stays. Of
            // the auctions only the old SOLD one is purged; the old ACTIVE listing and the EXPIRED
            // one created now both remain.
            assertEquals(2, s.purgeOldTransactions(cutoff));
            assertEquals(1, s.getRecentTransactions(10, 0).size());
            assertEquals(1, s.purgeOldAuctions(cutoff));
            assertNotNull(s.getAuction(active));
        }
    }

    @Test
    void silentBidsKeepOneBidPerBidderHighestFirst() {
        // Alice bids 10 and then 20 on auction 7, and only her 20 is kept, ranked above Bob's 15.
        // Carol's bid on auction 8 is not listed for 7.
        s.saveSilentBid(new SilentBid(0, 7, ALICE, 10, now - 3));
        s.saveSilentBid(new SilentBid(0, 7, BOB, 15, now - 2));
        s.saveSilentBid(new SilentBid(0, 7, ALICE, 20, now - 1));
        s.saveSilentBid(new SilentBid(0, 8, CAROL, 99, now));

        List<SilentBid> bids = s.getBidsForAuction(7);
        assertEquals(List.of(ALICE, BOB), bids.stream().map(SilentBid::getBidder).toList());
        assertEquals(20.0, bids.get(0).getAmount());
        assertEquals(ALICE, s.getHighestBid(7).getBidder());
        assertEquals(15.0, s.getPlayerBidForAuction(7, BOB).getAmount());
        // Lookups that find no matching bid return null.
        assertNull(s.getPlayerBidForAuction(7, CAROL));
        assertNull(s.getHighestBid(9));
    }

    @Test
    void expiredItemsWaitUntilReturned() {
        // Items are listed per owner and drop out once marked returned. Bob's item stays.
        s.saveExpiredItem(ALICE, 3, new ItemStack(EMERALD, 4), "Emerald", now);
        s.saveExpiredItem(BOB, 4, new ItemStack(CHEST, 1), "Chest", now);

        var items = s.getUnreturnedItems(ALICE);
        assertEquals(1, items.size());
        assertEquals(3, items.get(0).getAuctionId());
        assertEquals(4, items.get(0).getItem().getAmount());
        s.markExpiredItemReturned(items.get(0).getId());
        assertTrue(s.getUnreturnedItems(ALICE).isEmpty());
        assertEquals(1, s.getUnreturnedItems(BOB).size());
    }

    @Test
    void marketStatsCountTodaysSalesAndRankSellers() {
        save(ALICE, EMERALD, 1, 1);
        save(BOB, EMERALD, 1, 1);
        // There are three sales today, giving 10 + 15 + 5 = 30 in revenue with tax not subtracted.
        // The three Alice sales from three days ago count only toward the seller ranking.
        sale(1, CAROL, BOB, 10, 1, now);
        sale(2, CAROL, BOB, 15, 1, now);
        sale(3, BOB, ALICE, 5, 0, now);
        for (int i = 0; i < 3; i++) sale(4 + i, BOB, ALICE, 1, 0, now - 3 * DAY);

        MarketStats stats = s.getMarketStats();
        assertEquals(2, stats.getTotalActive());
        assertEquals(3, stats.getSoldToday());
        assertEquals(30.0, stats.getRevenueToday(), 1e-9);
        // Alice ranks first with 4 sales (1 today plus 3 older), ahead of Bob.
        assertEquals(List.of("Alice", "Bob"), List.copyOf(stats.getTopSellers().keySet()));
        assertEquals(4, stats.getTopSellers().get("Alice"));
    }
}
