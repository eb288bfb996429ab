/*
 * Drives the auction plugin end to end through the scripted TestServer: each test starts a server
 * on the Vault economy with config overrides, sends joins, commands, clicks and chat as text
 * lines, and asserts on the transcript those lines print back. The nested listener is registered
 * under the AuctionHouse plugin so a test can veto new listings and record purchases from outside.
 * Listing ids count up from 1 in creation order and the browse view shows the newest first, so the
 * slot a test clicks depends on how many listings came before. The server field is shared between
 * the start helpers and the teardown that stops it.
 */
package com.miveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miveria.event.AuctionBoughtEvent;
import com.miveria.event.AuctionCreatedEvent;

/** The players' trading jobs (sell, browse, buy, cancel, search and filter) run through the plugin in the stand-in server. */
class PlayerTradeJobsTest {

    /**
     * JUnit gives each test a fresh directory, which is passed to TestServer.startWithConfig, so
     * no test starts from another's state.
     */
    @TempDir
    Path dir;

    /**
     * Stays null when a test fails before a start helper runs, which is why teardown checks it.
     */
    private TestServer server;

    /** Another plugin's listener: refuses new listings while asked to, and notes each purchase. */
    public static final class OtherPlugin implements Listener {
        /**
         * Volatile so a value set by the test thread is seen by the handler on whichever thread
         * fires the event.
         */
        volatile boolean refuse;
        /**
         * Copy-on-write for the same cross-thread reason; ids are appended in purchase order,
         * which the buying test checks as [2, 1].
         */
        final List<Integer> bought = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onCreated(AuctionCreatedEvent event) {
            // A cancelled creation event means no listing: the sell test expects no "Listed" line,
            // the item still in hand and no fee taken.
            if (refuse) event.setCancelled(true);
        }

        @EventHandler
        public void onBought(AuctionBoughtEvent event) {
            bought.add(event.getAuction().getId());
        }
    }

    /** Starts on Vault with the values set in the shipped config.yml. */
    private OtherPlugin start(Map<String, Object> values) throws Exception {
        // The map overlays the shipped config; "Vault" selects the economy whose balances the
        // "money" lines print.
        server = TestServer.startWithConfig(dir, values, "Vault");
        OtherPlugin other = new OtherPlugin();
        // The listener is owned by the plugin instance looked up by its registered name.
        Bukkit.getPluginManager().registerEvents(other, Bukkit.getPluginManager().getPlugin("AuctionHouse"));
        return other;
    }

    /** Starts with the defaults; Alice lists 3 diamonds, 5 iron ingots and a diamond sword (#1-#3), Bob 8 gold ingots (#4). */
    private void startWithFourListings() throws Exception {
        start(Map.of());
        // Without an amount, sell lists the whole stack in hand, as the later DIAMOND x3 and
        // GOLD_INGOT x8 listings show.
        server.send("join Alice", "join Bob", "give Alice DIAMOND 3", "Alice /ah sell 100", "give Alice IRON_INGOT 5", "Alice /ah sell 20",
                "give Alice DIAMOND_SWORD", "Alice /ah sell 300", "give Bob GOLD_INGOT 8", "Bob /ah sell 50");
    }

    @AfterEach
    void stop() {
        // The transcript returned by stop is checked for exception text, so an error logged
        // anywhere during the test fails it even when every assert passed.
        if (server != null) assertFalse(server.stop().contains("Exception"));
    }

    @Test
    void sellTakesTheFeeAndKeepsTheRulesAndARefusedListingGivesAllBack() throws Exception {
        OtherPlugin other = start(Map.of("auctions.listing-fee", 5, "auctions.listing-fee-percent", 10, "auctions.max-price", 500,
                "listing-limits.default", 3, "blacklist", List.of("BEDROCK")));
        server.send("join Alice", "money Alice 100");
        // No item has been given yet, so the hand is empty and the sell is refused.
        assertTrue(server.send("Alice /ah sell 10").contains("[Alice] [AH] Hold the item you want to sell in your main hand."));
        // Each refused try comes before a valid one with the same item: 0.5, 600 and 9 of 5
        // diamonds fail before 2 diamonds list, and creative mode is switched back to survival so
        // the same iron then sells.
        String out = server.send("give Alice DIAMOND 5", "Alice /ah sell 0.5", "Alice /ah sell 600", "Alice /ah sell 100 9",
                "Alice /ah sell 100 2", "money Alice", "give Alice BEDROCK", "Alice /ah sell 10",
                "give Alice IRON_INGOT 10", "gamemode Alice creative", "Alice /ah sell 10", "gamemode Alice survival", "Alice /ah sell 10");
        assertTrue(out.contains("[Alice] [AH] The price must be at least $1.00.\n"), out);
        assertTrue(out.contains("[Alice] [AH] The price must be at most $500.00.\n"), out);
        // Nine diamonds were asked for while only five are held.
        assertTrue(out.contains("[Alice] [AH] That amount is not valid.\n"), out);
        // 5 + 10 % of 100
        assertTrue(out.contains("[Alice] [AH] Listed Diamond for $100.00 (#1).\nAlice: Vault $85.00"), out);
        assertTrue(out.contains("[Alice] [AH] This item cannot be sold here."), out);
        assertTrue(out.contains("[Alice] [AH] You cannot sell items in creative mode."), out);
        assertTrue(out.contains("[Alice] [AH] Listed Iron Ingot for $10.00 (#2)."), out);

        // The balance before this step is 85 less the iron listing's fee of 5 + 10% of 10, which
        // is 79.
        other.refuse = true;
        out = server.send("give Alice GOLD_INGOT 3", "Alice /ah sell 10", "money Alice", "inv Alice");
        other.refuse = false;
        assertFalse(out.contains("Listed"), out);
        // Still 79 with the 3 ingots in slot 0: the vetoed listing took no fee and returned the
        // item.
        assertTrue(out.contains("Alice: Vault $79.00\n[Alice] inventory (main hand: slot 0)\n  0: GOLD_INGOT x3\n"), out);
        out = server.send("Alice /ah sell 10", "give Alice EMERALD 3", "Alice /ah sell 10");
        assertTrue(out.contains("[Alice] [AH] Listed Gold Ingot for $10.00 (#3)."), out);
        // The gold becomes the third listing, so the emerald hits the limit of 3.
        assertTrue(out.contains("[Alice] [AH] You have reached your limit of 3 listings."), out);

        // A sale gives the next seller of diamonds a suggested price.
        server.send("join Bob", "money Bob 500", "Bob /ah", "click Bob 2", "wait 0.25", "click Bob 0");
        // Bob's click on slot 2 picks diamond #1, the oldest of three listings; that $100 sale
        // becomes the suggested price even though Alice now asks 90.
        out = server.send("give Alice DIAMOND", "Alice /ah sell 90");
        assertTrue(out.contains("[Alice] Suggested price for DIAMOND: $100.00\n"), out);
    }

    @Test
    void bulkSellGoesThroughTheConfirmationGui() throws Exception {
        // Bulk stacking lets the amount exceed one stack; the confirm GUI sits between the command
        // and the listing.
        start(Map.of("auctions.sales-tax", 10, "features.allow-bulk-stacking", true, "features.enable-sell-confirmation-gui", true));
        server.send("join Alice", "give Alice DIAMOND 100");
        String out = server.send("Alice /ah sell 200 150", "Alice /ah sell 200 80");
        // 150 is more than the 100 held, so no screen opens.
        assertTrue(out.contains("[Alice] [AH] You have 100 of that item but need 150."), out);
        assertTrue(out.contains("[Alice] view: Confirm listing (9 slots)\n  0: LIME_WOOL x1 Confirm | Price: $200.00\n"), out);
        // 200 / 80 gives $2.50 each; 10% tax of 200 is $20, leaving $180.
        assertTrue(out.contains("  4: DIAMOND x1 |  | Quantity: 80 | Price: $200.00 | Each: $2.50 | Tax (10.0%): $20.00 | You receive: $180.00\n"), out);
        // Slot 8 cancels the first confirm screen; the second request is confirmed on slot 0.
        out = server.send("click Alice 8", "Alice /ah sell 200 80", "wait 0.25", "click Alice 0", "inv Alice");
        assertTrue(out.contains("[Alice] [AH] Listing cancelled."), out);
        // The 100 diamonds sat as 64 in slot 0 and 36 in slot 1; taking 80 leaves slot 0 empty and
        // 20 in slot 1.
        assertTrue(out.contains("[Alice] [AH] Listed Diamond for $200.00 (#1).\n[Alice] closed the inventory\n"
                + "[Alice] inventory (main hand: slot 0)\n  1: DIAMOND x20\n"), out);
        // The hand changed while the screen was open: nothing is listed.
        out = server.send("give Alice IRON_INGOT 2", "Alice /ah sell 10 2", "give Alice GOLD_INGOT", "wait 0.25", "click Alice 0", "Alice /ah active");
        // Giving gold while the screen is open means the confirm click finds a different hand, so
        // only the diamond listing remains active.
        assertTrue(out.contains("[Alice] [AH] The item in your hand changed. Nothing was listed."), out);
        assertTrue(out.contains("[Alice] Your listings (1):"), out);
    }

    @Test
    void theMainGuiPagesAndRefreshes() throws Exception {
        start(Map.of());
        server.send("join Alice op", "join Bob", "give Alice DIRT 64");
        // 46 one-dirt listings priced $1 to $46; newest first puts $46 at slot 0.
        for (int i = 1; i <= 46; i++) server.send("Alice /ah sell " + i + " 1");
        String out = server.send("Bob /ah");
        assertTrue(out.contains("[Bob] view: Auction House (1/2) (54 slots)\n  0: DIRT x1 | ---------- | Seller: Alice | Price: $46.00"), out);
        // A page holds 45 listings in slots 0 to 44, so $2 ends page 1 and $1 is alone on page 2.
        assertTrue(out.contains("  44: DIRT x1 | ---------- | Seller: Alice | Price: $2.00"), out);
        assertTrue(out.contains("  49: NETHER_STAR x1 Page 1 of 2 | 46 listings | Click to refresh\n"), out);
        // Slot 53 moves to the next page.
        out = server.send("click Bob 53");
        assertTrue(out.contains("[Bob] view: Auction House (2/2) (54 slots)\n  0: DIRT x1 | ---------- | Seller: Alice | Price: $1.00"), out);
        assertTrue(out.contains("  45: ARROW x1 Previous page\n"), out);
        server.send("give Alice STONE", "Alice /ah sell 7");
        // The new $7 stone pushes every dirt one place down, so a refresh on slot 49 keeps page 2
        // but now starts it with $2 and counts 47.
        out = server.send("wait 0.25", "click Bob 49");
        assertTrue(out.contains("[Bob] view: Auction House (2/2) (54 slots)\n  0: DIRT x1 | ---------- | Seller: Alice | Price: $2.00"), out);
        assertTrue(out.contains("47 listings"), out);
        // Slot 45 returns to page 1, where the newest listing, the stone, comes first.
        out = server.send("wait 0.25", "click Bob 45");
        assertTrue(out.contains("[Bob] view: Auction House (1/2) (54 slots)\n  0: STONE x1 | ---------- | Seller: Alice | Price: $7.00"), out);
    }

    @Test
    void buyingPaysTheSellerLessTaxAndDeliversOrMails() throws Exception {
        OtherPlugin other = start(Map.of("auctions.sales-tax", 7.5));
        // Alice quits, so her share of each sale is paid while she is offline.
        server.send("join Alice", "give Alice DIAMOND 3", "Alice /ah sell 100", "give Alice IRON_INGOT 10", "Alice /ah sell 20", "quit Alice");
        server.send("join Bob op", "money Bob 110");
        // Slot 1 is the diamonds because the newer iron is slot 0; slot 8 leaves the confirm
        // screen for a fresh Auction House view.
        String out = server.send("Bob /ah", "click Bob 1", "wait 0.25", "click Bob 8");
        assertTrue(out.contains("[Bob] view: Confirm purchase (9 slots)\n  0: LIME_WOOL x1 Confirm | Total: $100.00\n"), out);
        assertTrue(out.contains("  4: DIAMOND x3 |  | Total: $100.00 | Seller: Alice\n"), out);
        assertTrue(out.endsWith("  52-53: GRAY_STAINED_GLASS_PANE x1\n") && out.lastIndexOf("[Bob] view: Auction House (1/1)") > out.indexOf("Confirm purchase"), out);

        out = server.send("wait 0.25", "click Bob 0", "wait 0.25", "click Bob 0", "money Bob", "money Alice", "inv Bob");
        assertTrue(out.contains("[Bob] [AH] You bought Iron Ingot for $20.00."), out);
        // Bob 110 - 20 = 90; Alice gets 20 less 7.5%, that is 18.50.
        assertTrue(out.contains("Bob: Vault $90.00\nAlice: Vault $18.50\n[Bob] inventory (main hand: slot 0)\n  0: IRON_INGOT x10\n"), out);
        // Too little money for the diamonds: nothing moves.
        out = server.send("wait 0.25", "click Bob 0", "wait 0.25", "click Bob 0", "money Bob");
        // After the iron sale the diamonds are the only listing, so slot 0 now opens them; $100
        // exceeds Bob's $90.
        assertTrue(out.contains("[Bob] [AH] You need $100.00 to buy this.\n"), out);
        assertTrue(out.contains("Bob: Vault $90.00\n"), out);

        // A full inventory: the diamonds go to the mailbox.
        out = server.send("money Bob 200", "give Bob STONE 2240", "wait 0.25", "click Bob 0", "wait 0.25", "click Bob 0", "money Alice", "Bob /ah claim");
        // 2240 stone is 35 stacks of 64, which with the iron stack fill the inventory, so the
        // bought diamonds go to the mailbox.
        assertTrue(out.contains("[Bob] [AH] You bought Diamond for $100.00.\n[Bob] [AH] Diamond was sent to your mailbox.\n"), out);
        // 18.50 plus 100 less 7.5% tax (92.50) is 111.00.
        assertTrue(out.contains("Alice: Vault $111.00\n"), out);
        assertTrue(out.contains("[Bob] view: Mailbox (54 slots)\n  0: DIAMOND x3 |  | From: purchase"), out);
        // Iron #2 was bought first, diamonds #1 second; the refused attempt fired no purchase
        // event.
        assertEquals(List.of(2, 1), other.bought);
        out = server.send("Bob /ah admin lookup 1");
        // The lookup prints the listing's status and then its history entries, creation first,
        // sale after.
        assertTrue(out.contains("[Bob] Listing #1: Diamond by Alice, $100.00, SOLD\n[Bob] CREATED by Alice at"), out);
        assertTrue(out.contains("[Bob] SOLD by Bob at"), out);
    }

    @Test
    void partialBuyingPicksTheQuantityOnTheSelector() throws Exception {
        // Partial buying opens a quantity selector on click instead of the confirm screen.
        start(Map.of("features.allow-bulk-stacking", true, "features.allow-partial-buying", true));
        server.send("join Alice", "give Alice DIAMOND 100", "Alice /ah sell 200 80", "join Bob", "money Bob 1000");
        String out = server.send("Bob /ah", "click Bob 0");
        assertTrue(out.contains("[Bob] view: Buy Diamond (27 slots)\n"), out);
        // 16 at $2.50 each is $40; buying all 80 costs $200.
        assertTrue(out.contains("  11: GOLD_INGOT x1 Buy 16 | Quantity: 16 | Cost: $40.00\n"), out);
        assertTrue(out.contains("  14: EMERALD_BLOCK x1 Buy all (80) | Quantity: 80 | Cost: $200.00\n"), out);
        out = server.send("wait 0.25", "click Bob 11", "wait 0.25", "click Bob 0");
        assertTrue(out.contains("  4: DIAMOND x16 |  | Quantity: 16 | Total: $40.00 | Each: $2.50 | Seller: Alice\n"), out);
        assertTrue(out.contains("[Bob] [AH] You bought Diamond ×16 for $40.00."), out);
        // A custom amount over what is left is ignored; one within it is bought.
        out = server.send("wait 0.25", "click Bob 0", "wait 0.25", "click Bob 16", "chat Bob 65", "Bob /ah",
                "wait 0.25", "click Bob 0", "wait 0.25", "click Bob 16", "chat Bob 20", "wait 0.25", "click Bob 0");
        // After 16 are sold 64 remain, the max shown; 65 would have cost $162.50, so its absence
        // shows the amount was dropped.
        assertTrue(out.contains("[Bob] ▶ Quantity (Max: 64)"), out);
        assertFalse(out.contains("Total: $162.50"), out);
        assertTrue(out.contains("[Bob] [AH] You bought Diamond ×20 for $50.00."), out);
        out = server.send("wait 0.25", "click Bob 0", "wait 0.25", "click Bob 14", "wait 0.25", "click Bob 0", "money Bob", "money Alice", "inv Bob");
        // 80 - 16 - 20 leaves 44, which at $2.50 is $110.
        assertTrue(out.contains("[Bob] [AH] You bought Diamond ×44 for $110.00."), out);
        // Bob pays 40 + 50 + 110 from 1000; Alice gets the full $200 since no tax is set; 80
        // diamonds stack as 64 + 16.
        assertTrue(out.contains("Bob: Vault $800.00\nAlice: Vault $200.00\n[Bob] inventory (main hand: slot 0)\n  0: DIAMOND x64\n  1: DIAMOND x16\n"), out);
    }

    @Test
    void cancellingByCommandClickOrMyListingsGivesTheItemBack() throws Exception {
        startWithFourListings();
        // #99 does not exist and #4 is Bob's, so only #1 comes back.
        String out = server.send("Alice /ah cancel 99", "Alice /ah cancel 4", "Alice /ah cancel 1", "inv Alice");
        assertTrue(out.contains("[Alice] [AH] That listing was not found.\n"), out);
        assertTrue(out.contains("[Alice] [AH] That is not your listing.\n"), out);
        assertTrue(out.contains("[Alice] [AH] Listing #1 cancelled.\n[Alice] inventory (main hand: slot 0)\n  0: DIAMOND x3\n"), out);
        out = server.send("Alice /ah", "wait 0.25", "click Alice 1");
        // Clicking one's own listing in the browse view cancels it: slot 1 is sword #3 behind
        // Bob's gold, and the refreshed view moves the iron up.
        assertTrue(out.contains("[Alice] [AH] Listing #3 cancelled.\n[Alice] view: Auction House (1/1) (54 slots)\n  0: GOLD_INGOT x8"), out);
        assertTrue(out.contains("  1: IRON_INGOT x5 "), out);
        // Slot 47 opens My listings, where clicking the iron cancels #2 and leaves panes.
        out = server.send("wait 0.25", "click Alice 47", "wait 0.25", "click Alice 0", "inv Alice");
        assertTrue(out.contains("[Alice] view: My listings (54 slots)\n  0: IRON_INGOT x5 |  | Price: $20.00"), out);
        assertTrue(out.contains("[Alice] [AH] Listing #2 cancelled.\n[Alice] view: My listings (54 slots)\n  0-44: BLACK_STAINED_GLASS_PANE"), out);
        assertTrue(out.contains("  0: DIAMOND x3\n  1: DIAMOND_SWORD x1\n  2: IRON_INGOT x5\n"), out);
        // An op's cancel of Bob's listing mails every unit to Bob, not to the op.
        out = server.send("join Olga op", "Olga /ah cancel 4", "inv Olga", "Bob /ah claim");
        // The next message follows Olga's inventory header directly, so she received nothing.
        assertTrue(out.contains("[Olga] [AH] Listing #4 cancelled.") && out.contains("[Olga] inventory (main hand: slot 0)\n["), out);
        assertTrue(out.contains("  0: GOLD_INGOT x8 |  | From: an admin"), out);
    }

    @Test
    void searchAndTheFilterMenuNarrowTheListings() throws Exception {
        startWithFourListings();
        // "diamond" matches both the diamonds and the sword, newest first.
        String out = server.send("Bob /ah search diamond");
        assertTrue(out.contains("[Bob] view: Auction House (1/1) (54 slots)\n  0: DIAMOND_SWORD x1"), out);
        assertTrue(out.contains("  1: DIAMOND x3"), out);
        assertTrue(out.contains("  46: HOPPER x1 Filters | Filter: active\n") && out.contains("2 listings"), out);
        assertTrue(server.send("Bob /ah search nothing").contains("0 listings"));
        // Without auction.search the command is refused before any view opens; the permission is
        // restored for the filter clicks.
        out = server.send("perm Bob auction.search false", "Bob /ah search diamond");
        assertTrue(out.contains("[Bob] [AH] You do not have permission to do that.") && !out.contains("view:"), out);
        server.send("perm Bob auction.search true");

        // Reset, then the third category: weapons.
        out = server.send("wait 0.25", "click Bob 46", "wait 0.25", "click Bob 23", "wait 0.25", "click Bob 10", "wait 0.25", "click Bob 10",
                "wait 0.25", "click Bob 10", "wait 0.25", "click Bob 16");
        // Slot 46 opens the filters and slot 23 resets them; three clicks on slot 10 reach Weapons
        // and slot 16 shows the filtered view.
        assertTrue(out.contains("  14: NAME_TAG x1 Search: None"), out);
        assertTrue(out.contains("  10: DIAMOND_SWORD x1 Category: Weapons"), out);
        // Only the last Auction House view in the transcript, the one after slot 16, is checked.
        out = out.substring(out.lastIndexOf("[Bob] view: Auction House"));
        assertTrue(out.contains("  0: DIAMOND_SWORD x1") && out.contains("1 listings"), out);

        // All categories again, lowest price first, between 30 and 400.
        out = server.send("wait 0.25", "click Bob 46", "wait 0.25", "click Bob 23", "wait 0.25", "click Bob 12", "wait 0.25", "click Bob 12",
                "wait 0.25", "click Bob 12", "wait 0.25", "click Bob 11", "chat Bob 30", "chat Bob 400", "wait 0.25", "click Bob 16");
        // Three clicks on slot 12 reach Lowest price; slot 11 takes the minimum, then the maximum,
        // by chat.
        assertTrue(out.contains("  12: COMPARATOR x1 Sort: Lowest price"), out);
        assertTrue(out.contains("  11: GOLD_NUGGET x1 Price: $30.00 to $400.00"), out);
        out = out.substring(out.lastIndexOf("[Bob] view: Auction House"));
        // Iron at $20 is below 30, leaving 50, 100 and 300 in ascending order.
        assertTrue(out.contains("  0: GOLD_INGOT x8") && out.contains("  1: DIAMOND x3") && out.contains("  2: DIAMOND_SWORD x1"), out);
        out = server.send("wait 0.25", "click Bob 46", "wait 0.25", "click Bob 13", "chat Bob ali");
        // Slot 13 filters by seller; "ali" keeps Alice's diamonds and sword while the earlier
        // range and sort still apply, so Bob's gold drops out.
        assertTrue(out.contains("  0: DIAMOND x3") && out.contains("  1: DIAMOND_SWORD x1") && out.contains("2 listings"), out);
        out = server.send("wait 0.25", "click Bob 46", "wait 0.25", "click Bob 14", "chat Bob sword");
        // Slot 14 sets the search text, narrowing the same filtered view to the sword.
        assertTrue(out.contains("  0: DIAMOND_SWORD x1") && out.contains("1 listings"), out);
        out = server.send("wait 0.25", "click Bob 46", "wait 0.25", "click Bob 23", "wait 0.25", "click Bob 21");
        // After reset, slot 21 shows Seller: None and all four listings again.
        assertTrue(out.contains("  13: PLAYER_HEAD x1 Seller: None"), out);
        assertTrue(out.contains("4 listings"), out);
    }
}
