package com.miveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miveria.engine.MatchingEngine;
import com.miveria.event.BuyOrderCancelledEvent;
import com.miveria.event.BuyOrderCreatedEvent;
import com.miveria.event.BuyOrderMatchedEvent;
import com.miveria.gui.BuyOrderHubGui;
import com.miveria.gui.BuyOrderHubGuiHolder.Tab;
import com.miveria.manager.BuyOrderManager;

/**
 * The Pro buy order and matching jobs behind the gate: the managers are built and handed in as a Pro module would,
 * then driven through the plugin's own screens, chat input and events in the stand-in server.
 */
class ProBuyOrderJobsTest {

    /**
     * A fresh directory for each test, so config, orders and balances never carry over.
     */
    @TempDir
    Path dir;

    private TestServer server;
    private AuctionHousePlugin plugin;
    private BuyOrderManager manager;
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own listener
     * with empty records.
     */
    private final OtherPlugin other = new OtherPlugin();

    /** Another plugin's listener: vetoes buy order creation and cancellation while veto is set, records matches. */
    public static class OtherPlugin implements Listener {
        /**
         * Set by the test thread and read on the server thread, so the write must be visible
         * across threads.
         */
        volatile boolean veto;
        /**
         * The server thread appends and the test thread reads.
         */
        final List<String> matched = new CopyOnWriteArrayList<>();

        @EventHandler
        public void created(BuyOrderCreatedEvent event) {
            event.setCancelled(veto);
        }

        @EventHandler
        public void cancelled(BuyOrderCancelledEvent event) {
            event.setCancelled(veto);
        }

        @EventHandler
        public void matched(BuyOrderMatchedEvent event) {
            matched.add(event.getOrder().getBuyerName() + " " + event.getQuantityFilled() + " from " + event.getSellerName()
                    + " at " + event.getPricePerUnit());
        }
    }

    private void start(Map<String, Object> values) throws Exception {
        server = TestServer.startWithConfig(dir, values, "Vault");
        plugin = (AuctionHousePlugin) Bukkit.getPluginManager().getPlugin("AuctionHouse");
        // Managers are built and the listener registered on the server thread, where the plugin's
        // own code runs.
        server.onMain(() -> {
            manager = new BuyOrderManager(plugin);
            plugin.setBuyOrderManager(manager);
            plugin.setMatchingEngine(new MatchingEngine(plugin));
            Bukkit.getPluginManager().registerEvents(other, plugin);
        });
    }

    /** Main menu, Buy orders, Create a buy order, Blocks, the material at the slot; then price and quantity by chat. */
    private String order(String name, int slot, String price, String quantity) {
        return server.send(name + " /ah", "click " + name + " 48", "wait 0.25", "click " + name + " 50", "wait 0.25",
                "click " + name + " 11", "wait 0.25", "click " + name + " " + slot, "chat " + name + " " + price,
                "chat " + name + " " + quantity);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void buyOrdersTakeFeeAndEscrowHonourTheGuardsAndVetoesAndAreClaimedCancelledAndExpiredWithRefunds() throws Exception {
        // The fee is $1 plus 10% of the order total. The price guard compares against up to 5 past
        // sales.
        start(Map.of("modules.buyorders", true, "buy-orders.listing-fee", 1, "buy-orders.listing-fee-percent", 10,
                "buy-orders.max-orders-per-player", 2, "buy-orders.expiry-time", 60, "buy-orders.price-deviation-guard.enabled", true,
                "buy-orders.price-deviation-guard.sample-size", 5));
        server.send("join Alice", "join Bob", "money Alice 200");
        String out = order("Alice", 0, "10", "4");
        // 4 × $10 = $40 total, so the fee is 1 + 4 = $5. With the $40 escrow, 200 - 5 - 40 = $155.
        assertTrue(out.contains("[Alice] [AH] Fee charged: $5.00\n[Alice] [AH] Buy order #1: 4 ACACIA_DOOR at $10.00 each."), out);
        assertTrue(server.send("money Alice").contains("$155.00"));
        out = server.send("give Bob ACACIA_DOOR 1", "Bob /ah", "click Bob 48", "wait 0.25", "click Bob 0", "wait 0.25",
                "click Bob 0", "wait 0.25", "click Bob 0");
        assertTrue(out.contains("[Alice] [AH] Buy order #1: 1 of 4 filled."), out);
        // The expiry clock for the 60 s timeout starts here, after order #1 exists.
        server.onMain(manager::startExpirationTask);
        long expiryTaskStarted = System.currentTimeMillis();

        // One sale at $10.00 is the price history: $20.00 is too far from it.
        out = order("Alice", 0, "20", "1");
        // $20 is 100% above the $10 average, beyond the 50% limit.
        assertTrue(out.contains("[Alice] [AH] The price is more than 50% away from the average ($10.00)."), out);
        other.veto = true;
        assertFalse(order("Alice", 1, "5", "2").contains("Buy order #"));
        other.veto = false;
        // The vetoed order took neither fee nor escrow.
        assertTrue(server.send("money Alice").contains("$155.00"));
        out = order("Alice", 1, "5", "2");
        // 2 × $5 = $10 total, so the fee is 1 + 1 = $2, leaving 155 - 2 - 10 = $143.
        assertTrue(out.contains("[Alice] [AH] Fee charged: $2.00\n[Alice] [AH] Buy order #2: 2 ACACIA_FENCE at $5.00 each."), out);
        assertTrue(order("Alice", 2, "1", "1").contains("[Alice] [AH] You can have at most 2 buy orders."));

        // The hub, which only a Pro module opens: its create button on the browse tab, claim all on my orders.
        out = server.onMain(() -> BuyOrderHubGui.open(player("Alice"), plugin, Tab.BROWSE, 0));
        // The door order wants 3, after Bob filled 1 of its 4.
        assertTrue(out.contains("  0: ACACIA_DOOR x1 Acacia Door | Wanted: 3 |") && out.contains("  48: WRITABLE_BOOK x1 Create a buy order"), out);
        assertTrue(server.send("click Alice 48").contains("[Alice] view: Create a buy order (54 slots)\n  0-10: BLACK"));
        server.onMain(() -> BuyOrderHubGui.open(player("Alice"), plugin, Tab.MY_ORDERS, 0));
        out = server.send("wait 0.25", "click Alice 48", "inv Alice");
        assertTrue(out.contains("[Alice] [AH] Claimed 1 items.") && out.contains("  0: ACACIA_DOOR x1"), out);

        // The inbox lists the newest first: a vetoed cancel keeps the order and its escrow, the next one refunds it.
        other.veto = true;
        out = server.send("Alice /ah", "click Alice 48", "wait 0.25", "click Alice 47", "wait 0.25", "click Alice 0 RIGHT", "money Alice");
        other.veto = false;
        assertTrue(out.contains("  0: ACACIA_FENCE x1 ACACIA_FENCE (#2)") && out.contains("$143.00"), out);
        out = server.send("wait 0.25", "click Alice 0 RIGHT", "money Alice");
        assertTrue(out.contains("[Alice] [AH] Buy order #2 cancelled. Refunded $10.00.") && out.contains("$153.00"), out);

        // Order #1 is past its 60 s at the expiry task's first run: the escrow of the 3 unfilled doors comes back.
        out = server.send("wait " + Math.max(0, 61 - (System.currentTimeMillis() - expiryTaskStarted) / 1000.0), "money Alice");
        assertTrue(out.contains("[Alice] [AH] Buy order #1 expired. Refunded $30.00.") && out.contains("$183.00"), out);
    }

    @Test
    void aSaleFillsTheBestOrdersFirstPaysTheSellerFromEscrowAndLeavesTheFillsToClaim() throws Exception {
        start(Map.of("modules.buyorders", true, "auctions.sales-tax", 10));
        server.send("join Alice", "join Bob", "join Carol", "money Alice 100", "money Carol 100");
        order("Alice", 0, "10", "4");
        order("Carol", 0, "12", "2");
        // Carol is offline when her order fills, so her doors wait in her inbox.
        server.send("quit Carol");

        String out = server.send("Bob /ah", "click Bob 48", "wait 0.25", "click Bob 0", "wait 0.25", "click Bob 1");
        // Carol's $12 order is listed before Alice's $10 one. Clicking with an empty hand only
        // prompts for an item.
        assertTrue(out.contains("  0: ACACIA_DOOR x1 Acacia Door | Buyer: Carol | Price each: $12.00 | Wanted: 2 of 2"), out);
        assertTrue(out.contains("[Bob] [AH] Hold the item you want to sell in your main hand."), out);
        // Bob sells 4 of his 5 doors to Alice's order at $10.00: Carol's better order takes 2 of them first.
        out = server.send("give Bob ACACIA_DOOR 5", "wait 0.25", "click Bob 1");
        // 4 doors × $10 = $40, less 10% tax = $36.
        assertTrue(out.contains("  4: ACACIA_DOOR x4 |  | Quantity: 4 | Each: $10.00 | You receive: $36.00 | Tax (10.0%): $4.00"), out);
        out = server.send("wait 0.25", "click Bob 0", "money Bob", "money Carol", "money Alice", "inv Bob");
        assertTrue(out.contains("[Bob] [AH] Sold 4 items; 0 left."), out);
        assertTrue(out.contains("  0: ACACIA_DOOR x1 Acacia Door | Buyer: Alice | Price each: $10.00 | Wanted: 2 of 4"), out);
        // Carol's escrow paid $10.00 a door and gave her back the $2.00 a door she bid above it.
        assertTrue(out.contains("Bob: Vault $36.00") && out.contains("Carol: Vault $80.00") && out.contains("Alice: Vault $60.00"), out);
        assertTrue(out.contains("  0: ACACIA_DOOR x1\n"), out);
        // Both fills are at Alice's $10 ask, Carol's first.
        assertEquals(List.of("Carol 2 from Bob at 10.00", "Alice 2 from Bob at 10.00"), other.matched);

        out = server.send("join Carol", "Carol /ah", "click Carol 48", "wait 0.25", "click Carol 47", "wait 0.25", "click Carol 0", "inv Carol");
        assertTrue(out.contains("[Carol] [AH] Buy order fills waiting in your inbox: 1."), out);
        assertTrue(out.contains("[Carol] [AH] Claimed 2 items.") && out.contains("  0: ACACIA_DOOR x2"), out);
        // An op's cancel of Alice's order refunds her escrow to her and leaves her fills to claim.
        server.send("join Olga op");
        // The refund goes to Alice for her 2 unfilled doors, 2 × $10 = $20, so she ends on 60 + 20
        // = $80. The op gets nothing.
        server.onMain(() -> manager.cancelBuyOrder(1, player("Olga")));
        out = server.send("money Alice", "money Olga");
        assertTrue(out.contains("Alice: Vault $80.00") && out.contains("Olga: Vault $0.00"), out);
        out = server.send("Alice /ah", "click Alice 48", "wait 0.25", "click Alice 47", "wait 0.25", "click Alice 50", "inv Alice");
        assertTrue(out.contains("[Alice] [AH] Claimed 2 items.") && out.contains("  0: ACACIA_DOOR x2"), out);
    }

    @Test
    void withoutEscrowTheBuyersPayTheAskWhenTheSaleFills() throws Exception {
        start(Map.of("modules.buyorders", true, "buy-orders.use-escrow", false, "auctions.sales-tax", 10));
        server.send("join Alice", "join Bob", "join Carol", "money Alice 100", "money Carol 100");
        order("Alice", 0, "10", "4");
        order("Carol", 0, "12", "2");
        server.send("Bob /ah", "click Bob 48", "wait 0.25", "click Bob 0", "wait 0.25", "give Bob ACACIA_DOOR 5", "click Bob 1",
                "wait 0.25", "click Bob 0");
        // Carol is charged her $12.00 a door and gets back the $2.00 above Bob's ask.
        String out = server.send("money Bob", "money Carol", "money Alice");
        assertTrue(out.contains("Bob: Vault $36.00") && out.contains("Carol: Vault $80.00") && out.contains("Alice: Vault $80.00"), out);
    }

    private static Player player(String name) {
        // Fails the test at once if that player is not online.
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }
}
