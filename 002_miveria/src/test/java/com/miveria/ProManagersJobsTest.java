package com.miveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveria.event.BidPlacedEvent;
import com.miveria.gui.AdminDashboardGui;
import com.miveria.gui.AdminTab;
import com.miveria.gui.SellWizardGui;
import com.miveria.manager.ExportManager;
import com.miveria.manager.PriceNotificationManager;
import com.miveria.manager.SaleLimitManager;
import com.miveria.manager.SilentBidManager;
import com.miveria.model.Auction;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The Pro managers' jobs behind the gate: each test builds the managers as a Pro module would, hands them in with
 * the plugin's package-private setters and drives the job through the plugin's own menus, commands and chat. What
 * only a Pro hook would start (opening a screen, resolving at expiry, asking a limit) the test does in its place.
 */
class ProManagersJobsTest extends ProJobsTest {

    /**
     * As the Pro module's resolveAuctionListing does with the bidding auctions the expiry task hands it, twice, as two
     * overlapping expiry runs may: the second finds each already resolved.
     */
    private void expireAndResolve(int auctionId) {
        // An expiry one millisecond in the past makes getExpiredAuctions return the auction now,
        // without waiting for the expiry task.
        plugin.getStorage().updateAuctionExpiry(auctionId, System.currentTimeMillis() - 1);
        for (Auction auction : plugin.getStorage().getExpiredAuctions()) {
            plugin.getSilentBidManager().resolveAuction(auction);
            // The second call must find the auction resolved. A double payment or refund would
            // break the balance checks that follow.
            plugin.getSilentBidManager().resolveAuction(auction);
        }
    }

    @Test
    void openBidsRefundTheOutbidExtendLateBidsAndGoToTheHighestBidderAtExpiry() throws Exception {
        TestServer server = start(Map.of());
        // Handed in before any bid, so the bid clicks reach this manager.
        plugin.setSilentBidManager(new SilentBidManager(plugin));
        List<String> events = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void onBid(BidPlacedEvent event) {
                events.add(event.getBidder().getName() + " " + event.getBid().getAmount());
            }
        }, plugin);
        server.send("join Alice", "join Bob", "join Carol", "money Bob 1000", "money Carol 1000", "give Alice DIAMOND 5");

        // The sell wizard (the Pro sell hook opens it) lists the held diamond as an auction.
        Player alice = player("Alice");
        server.onMain(() -> SellWizardGui.open(alice, plugin, alice.getInventory().getItemInMainHand(), BigDecimal.valueOf(100), 1));
        // Slot 12 and then the confirm on 53. The 0.25 s wait keeps the second click past the
        // menus' click cooldown.
        assertTrue(server.send("click Alice 12", "wait 0.25", "click Alice 53").contains("[Alice] [AH] Listed Diamond for $100.00 (#1)."));
        assertTrue(plugin.getStorage().getAuction(1).isOpenAuction());

        // A minute before the end: each bid comes in late; a bid under the increment is refused.
        plugin.getStorage().updateAuctionExpiry(1, System.currentTimeMillis() + 60_000);
        String bids = server.send("Bob /ah", "click Bob 0", "chat Bob 100", "wait 0.25", "Carol /ah", "click Carol 0", "chat Carol 104",
                "wait 0.25", "click Carol 0", "chat Carol 110", "money Bob", "money Carol");
        // Carol's 104 is refused: the least bid after Bob's 100 is $105.00.
        assertTrue(bids.contains("[Carol] [AH] Your bid must be at least $105.00."), bids);
        // Bob's refund comes before his outbid notice, in that order.
        assertTrue(bids.contains("[Bob] [AH] Your bid of $100.00 was refunded.\n[Bob] [AH] You were outbid on Diamond: $110.00."), bids);
        assertTrue(bids.contains("[Carol] [AH] Late bid: the auction was extended by 5m 0s."), bids);
        assertTrue(bids.contains("Current bid: $110.00 | Highest bidder: Carol | Expires in: 4m 5"), bids);
        // Bob has his 100 back. Carol's 110 is taken when she bids: 1000 - 110 = 890.
        assertTrue(bids.contains("Bob: Vault $1,000.00\nCarol: Vault $890.00"), bids);
        // Only accepted bids fire the event, so the refused 104 is absent. Amounts print as
        // doubles, hence "100.0".
        assertEquals(List.of("Bob 100.0", "Carol 110.0"), events);

        expireAndResolve(1);
        String won = server.send("wait 0.1", "money Alice", "money Carol", "Carol /ah claim");
        assertTrue(won.contains("[Carol] [AH] You won Diamond for $110.00."), won);
        // Alice receives the 110. Carol's balance stays at 890 because her bid was already taken.
        assertTrue(won.contains("Alice: Vault $110.00\nCarol: Vault $890.00"), won);
        // The won item waits in the mailbox that /ah claim opens.
        assertTrue(won.contains("[Carol] view: Mailbox (54 slots)\n  0: DIAMOND x1"), won);
        server.stop();
    }

    @Test
    void blindBidsReplaceTheBiddersEarlierBidAndAtExpiryPayTheSellerAndRefundTheOthers() throws Exception {
        // The module flag is on, so the blind listing below is accepted.
        TestServer server = start(Map.of("modules.silent_bids", true));
        plugin.setSilentBidManager(new SilentBidManager(plugin));
        server.send("join Alice", "join Bob", "join Carol", "money Bob 1000", "money Carol 1000", "give Alice DIAMOND");

        // A blind auction, as the Pro sell screen lists one.
        server.onMain(() -> plugin.getAuctionManager().createAuction(player("Alice"), new ItemStack(Material.DIAMOND), 50, 1, "BLIND_AUCTION"));
        // Carol's 40 is under the $50.00 start and is refused. Bob's 80 replaces his own 60; it is
        // not added to it.
        String bids = server.send("Bob /ah", "click Bob 0", "chat Bob 60", "wait 0.25", "Carol /ah", "click Carol 0", "chat Carol 40",
                "wait 0.25", "click Carol 0", "chat Carol 70", "wait 0.25", "click Bob 0", "chat Bob 80", "money Bob", "money Carol");
        assertTrue(bids.contains("Blind auction | Starting price: $50.00 | Bids are hidden"), bids);
        assertTrue(bids.contains("[Carol] [AH] Your bid must be at least $50.00."), bids);
        assertTrue(bids.contains("[Bob] [AH] Your hidden bid of $80.00 was placed."), bids);
        // Only each bidder's latest bid is held: Bob 1000 - 80 = 920, Carol 1000 - 70 = 930.
        assertTrue(bids.contains("Bob: Vault $920.00\nCarol: Vault $930.00"), bids);

        expireAndResolve(1);
        String won = server.send("wait 0.1", "money Alice", "money Bob", "money Carol", "Bob /ah claim");
        // Blind bids are refunded only at expiry, not when outbid.
        assertTrue(won.contains("[Carol] [AH] Your bid of $70.00 was refunded."), won);
        assertTrue(won.contains("[Bob] [AH] You won Diamond for $80.00."), won);
        // Carol is back at 1000, Bob stays at 920 and Alice receives the 80.
        assertTrue(won.contains("Alice: Vault $80.00\nBob: Vault $920.00\nCarol: Vault $1,000.00"), won);
        assertTrue(won.contains("[Bob] view: Mailbox (54 slots)\n  0: DIAMOND x1"), won);
        server.stop();
    }

    @Test
    void saleLimitsCountActiveListingsPriceSwingsAreAnnouncedAndTheDashboardExportsTheSales() throws Exception {
        // A limit of two diamond listings, and a price check every 10 seconds.
        TestServer server = start(Map.of("modules.sale_limits", true, "modules.price_notifications", true, "sale-limits.DIAMOND", 2,
                "price-notifications.check-interval", 10));
        SaleLimitManager limits = new SaleLimitManager(plugin);
        PriceNotificationManager notifications = new PriceNotificationManager(plugin);
        plugin.setSaleLimitManager(limits);
        plugin.setPriceNotificationManager(notifications);
        plugin.setExportManager(new ExportManager(plugin));
        // Started by hand, as the Pro module would. started marks when the 10-second checks begin.
        notifications.startNotificationTask();
        long started = System.currentTimeMillis();

        // The Pro module's sale-limit check asks canSell: two active diamond listings reach the limit, a sale frees one.
        server.send("join Admin op", "join Bob", "join Carol", "money Carol 1000", "give Bob DIAMOND 5", "Bob /ah sell 100 1", "Bob /ah sell 150 1");
        assertFalse(limits.canSell(Material.DIAMOND));
        assertEquals(0, limits.getRemainingLimit(Material.DIAMOND));
        assertTrue(limits.canSell(Material.EMERALD));
        // The purchase ends one listing, so a diamond can be sold again.
        server.send("Carol /ah", "click Carol 1", "wait 0.25", "click Carol 0");
        assertTrue(limits.canSell(Material.DIAMOND));

        // The first check (after 10 s) sees 100 as the baseline; the next (10 s later) sees the sale at 150.
        Thread.sleep(Math.max(0, started + 12_000 - System.currentTimeMillis()));
        server.send("Carol /ah", "click Carol 0", "wait 0.25", "click Carol 0");
        String swing = "";
        while (!swing.contains("increased") && System.currentTimeMillis() < started + 40_000) swing += server.send("wait 0.5");
        notifications.stopNotificationTask();
        // 150 against the 100 baseline is +50%. The announcement reaches every online player, not
        // only the seller.
        assertTrue(swing.contains("[Bob] [AH] The price of DIAMOND increased by 50%."), swing);
        assertTrue(swing.contains("[Carol] [AH] The price of DIAMOND increased by 50%."), swing);

        // The dashboard's export button writes the sales as CSV, with a point for decimals whatever the locale.
        Locale locale = Locale.getDefault();
        // Under a German locale a plain number format would write "100,00" and split the CSV
        // column. The old locale is restored in finally, so other tests keep theirs.
        Locale.setDefault(Locale.GERMANY);
        String exported;
        try {
            exported = server.onMain(() -> AdminDashboardGui.open(player("Admin"), plugin, AdminTab.ACTIONS)) + server.send("click Admin 21");
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(exported.contains("[Admin] [AH] Exported to price_history_"), exported);
        // The export lands in the plugin's data folder under the server folder. findFirst relies
        // on this being the only export.
        try (var files = Files.list(dir.resolve("plugins/AuctionHouse/exports"))) {
            List<String> lines = Files.readAllLines(files.findFirst().orElseThrow());
            assertEquals("material,price,sold_at", lines.get(0));
            // Rows follow sale order: the 100 sale came first. The timestamp is yyyy-MM-dd
            // HH:mm:ss.
            assertTrue(lines.get(1).matches("DIAMOND,100\\.00,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), lines.get(1));
            assertTrue(lines.get(2).startsWith("DIAMOND,150.00,"), lines.get(2));
        }
        server.stop();
    }
}
