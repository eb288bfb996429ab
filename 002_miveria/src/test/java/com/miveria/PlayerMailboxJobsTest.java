/*
 * Starts servers through TestServer with config overrides and optional plugins, sends player lines
 * and checks the text output. The tests cover /ah active, help and tab completion; mailbox
 * overflow, paging and claiming; listing expiry with its events and join message; the price
 * history, container and seller views; and the anti-spam cooldown and Jobs payment blocking. Heard
 * is registered under the AuctionHouse plugin as an extra listener that records expiry events in
 * the order they fire.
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miveria.event.AuctionExpiredEvent;
import com.miveria.event.MarketEvent;

/** /ah active, help and tab completion, the mailbox, expiry, the listing screens and the anti-spam and Jobs listeners. */
class PlayerMailboxJobsTest {

    @TempDir
    Path dir;

    /** Sets the values in the shipped config.yml before the start. */
    private TestServer start(Map<String, Object> values, String... with) throws Exception {
        return TestServer.startWithConfig(dir, values, with);
    }

    @Test
    void activeListsOwnListingsWithTheirAmountsHelpAndTabCompletionFitThePlayer() throws Exception {
        // Bulk stacking lets a single listing hold 128 dirt.
        TestServer server = start(Map.of("features.allow-bulk-stacking", true));
        server.send("join Alice op", "join Bob");
        assertTrue(server.send("Bob /ah active").contains("[Bob] [AH] You have no active listings."));
        // Newest comes first, and sell with no amount takes the whole stack of 3. The default day
        // shows as 23h 59m.
        String active = server.send("give Alice DIRT 128", "Alice /ah sell 5 128", "give Alice DIAMOND 3", "Alice /ah sell 9", "Alice /ah active");
        assertTrue(active.contains("[Alice] Your listings (2):\n[Alice] #2 Diamond x3 - $9.00 (23h 59m left)\n[Alice] #1 Dirt x128 - $5.00"), active);

        String help = server.send("Bob /ah help");
        assertTrue(help.contains("[Bob] /ah active - list your listings\n[Bob] /ah cancel <id> - cancel a listing"), help);
        // Without op, help shows no admin line.
        assertFalse(help.contains("admin"), help);
        assertTrue(server.send("Alice /ah help").contains("[Alice] /ah admin - admin commands"));

        assertTrue(server.send("Bob tab /ah ").contains("[Bob] tab: sell, cancel, search, active, help, claim\n"));
        assertTrue(server.send("Alice tab /ah a").contains("[Alice] tab: active, admin\n"));
        // The cancel completions are Alice's listing ids, newest first.
        assertTrue(server.send("Alice tab /ah cancel ").contains("[Alice] tab: 2, 1\n"));
        assertTrue(server.send("Alice tab /ah admin p").contains("[Alice] tab: purge\n"));
        server.stop();
    }

    @Test
    void mailboxTakesWhatDoesNotFitFromPurchasesAndCancelsPagesAndClaims() throws Exception {
        TestServer server = start(Map.of("features.allow-bulk-stacking", true), "Vault");
        // Alice lists 2304, 640 and 128 dirt, which are 36, 10 and 2 stacks, as #1, #2 and #3.
        server.send("join Alice", "join Bob", "money Bob 1000", "give Alice DIRT 2304", "Alice /ah sell 5 2304",
                "give Alice DIRT 640", "Alice /ah sell 5 640", "give Alice DIRT 128", "Alice /ah sell 5 128");
        // Alice cancels with one free slot: 64 come back, 64 go to her mailbox.
        String cancel = server.send("give Alice STONE 2240", "Alice /ah cancel 3", "Alice /ah claim");
        assertTrue(cancel.contains("[Alice] [AH] Dirt was sent to your mailbox."), cancel);
        assertTrue(cancel.contains("  0: DIRT x64 |  | From: cancelled listing | "), cancel);

        // Bob's inventory is full, so what he buys goes to his mailbox: 36 + 10 stacks.
        server.send("give Bob STONE 2304", "Bob /ah", "click Bob 1", "wait 0.25", "click Bob 0", "Bob /ah", "click Bob 0", "wait 0.25", "click Bob 0");
        String mailbox = server.send("Bob /ah claim");
        assertTrue(mailbox.contains("44: DIRT x64 |  | From: purchase | "), mailbox);
        // A page shows 45 items in slots 0 to 44, with page info at 49, claim all at 50 and next
        // page at 53.
        assertTrue(mailbox.contains("  49: NETHER_STAR x1 Page 1 of 2 | 46 items\n  50: HOPPER x1 Claim all"), mailbox);
        String page2 = server.send("click Bob 53");
        assertTrue(page2.contains("  0: DIRT x64 |") && page2.contains("  45: ARROW x1 Previous page") && page2.contains("Page 2 of 2"), page2);
        assertTrue(server.send("wait 0.25", "click Bob 45").contains("Page 1 of 2 | 46 items"));
        // Claiming one item into a full inventory is refused.
        assertTrue(server.send("wait 0.25", "click Bob 0").contains("[Bob] [AH] Your inventory is full."));

        // Listing 640 stone frees ten slots: one claimed item, then claim all fills the other nine.
        String one = server.send("Bob /ah sell 1 640", "wait 0.25", "click Bob 3");
        assertTrue(one.contains("[Bob] [AH] Claimed Dirt.") && one.contains("Page 1 of 1 | 45 items"), one);
        String all = server.send("wait 0.25", "click Bob 50", "inv Bob");
        // Claim all fills the remaining 9 slots, then stops on a full inventory, leaving 36 items.
        // The inventory holds 10 dirt stacks then 26 stone.
        assertTrue(all.contains("[Bob] [AH] Your inventory is full.\n[Bob] [AH] Claimed 9 items."), all);
        assertTrue(all.contains("Page 1 of 1 | 36 items") && all.contains("  0-9: DIRT x64\n  10-35: STONE x64"), all);
        assertTrue(server.send("wait 0.25", "click Bob 48").contains("[Bob] view: Auction House (1/1)"));
        server.stop();
    }

    /** What another plugin hears of expiry. */
    public static class Heard implements Listener {
        /**
         * The handlers append while the test thread reads the list, and a copy-on-write list
         * allows that without locking.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onExpired(AuctionExpiredEvent e) {
            events.add("expired #" + e.getAuction().getId());
        }

        @EventHandler
        public void onMarket(MarketEvent e) {
            // Only EXPIRED market events are kept, so the listings made before expiry do not
            // appear.
            if (e.getType() == MarketEvent.Type.EXPIRED) events.add("market #" + e.getAuctionId());
        }
    }

    @Test
    void expiryMailsExpiredListingsBackOnceFiresTheEventsAndTellsTheSellerOnJoin() throws Exception {
        TestServer server = start(Map.of("auctions.expiry-check-interval", 1), "LuckPerms");
        Heard heard = new Heard();
        // Registering under the AuctionHouse plugin delivers its events to Heard as well.
        Bukkit.getPluginManager().registerEvents(heard, Bukkit.getPluginManager().getPlugin("AuctionHouse"));
        // Ivy's listings last a second (LuckPerms meta; a name no other test uses, as the hook keeps LuckPerms for the
        // later servers of this JVM), Bob's the configured day.
        String listed = server.send("join Ivy", "meta Ivy auctionhouse-expiry-time 1", "give Ivy DIAMOND 5", "Ivy /ah sell 100 2",
                "give Ivy EMERALD 3", "Ivy /ah sell 0.5", "Ivy /ah sell 50", "join Bob", "give Bob GOLD_INGOT 4", "Bob /ah sell 10", "quit Ivy");
        assertTrue(listed.contains("[Ivy] [AH] The price must be at least $1.00."), listed);
        // The task runs a minute after the start.
        StringBuilder out = new StringBuilder();
        // Polls with one-second waits, up to 90 of them, and stops as soon as both expiries are
        // logged.
        for (int i = 0; i < 90 && !out.toString().contains("Processed 2 expired auction(s)."); i++) out.append(server.send("wait 1"));
        assertTrue(out.toString().contains("[AuctionHouse] Auction #1 expired; item sent to mailbox for Ivy."), out.toString());
        // Each auction fires its expired event and then its market event, #1 before #2.
        assertEquals(List.of("expired #1", "market #1", "expired #2", "market #2"), heard.events);
        // Bob's day-long listing is still on sale.
        assertTrue(server.send("Bob /ah").contains("  0: GOLD_INGOT x4 |"));

        String join = server.send("join Ivy", "Ivy /ah claim");
        assertTrue(join.contains("[Ivy] [AH] You have 2 items in your mailbox. Use /ah claim."), join);
        assertTrue(join.contains(": DIAMOND x2 |  | From: expired listing | ") && join.contains(": EMERALD x3 |  | From: expired listing | "), join);
        // The items went back once: there is nothing more for an admin to return.
        assertTrue(server.send("join Admin op", "Admin /ah admin return Ivy").contains("[Admin] [AH] Ivy has no items to return."));
        server.stop();
    }

    @Test
    void listingShowsPriceHistoryTheInsideOfABundleAndTheSellerOnClicks() throws Exception {
        TestServer server = start(Map.of(), "Vault");
        // Alice fills a bundle as in the game: emeralds on the cursor, right click on the bundle, back into her hand.
        server.send("join Alice", "join Bob", "join Carol", "money Bob 1000", "give Alice BUNDLE 1", "give Alice EMERALD 10",
                "click Alice 32", "click Alice 33 RIGHT", "click Alice 33", "click Alice 32", "Alice /ah sell 20",
                "give Alice SHULKER_BOX 1", "Alice /ah sell 30", "give Alice DIAMOND 2", "Alice /ah sell 100 1",
                "Bob /ah", "click Bob 0", "wait 0.25", "click Bob 0", "Alice /ah sell 120 1", "give Carol APPLE 5", "Carol /ah sell 10");
        String browser = server.send("Bob /ah");
        assertTrue(browser.contains("  0: APPLE x5 |") && browser.contains("  1: DIAMOND x1 |") && browser.contains("  3: BUNDLE x1 |"), browser);

        String history = server.send("click Bob 1 SHIFT_LEFT");
        // Shift-left on a listing opens its price history. The 7-day average is the single $100
        // sale.
        assertTrue(history.contains("[Bob] view: Diamond - 7 Days (54 slots)") && history.contains("7-Day Avg: $100.00"), history);
        // Slots 47 and 48 switch to 14 and 30 days, and 45 returns to the browser.
        assertTrue(server.send("wait 0.25", "click Bob 47").contains("[Bob] view: Diamond - 14 Days"));
        assertTrue(server.send("wait 0.25", "click Bob 48").contains("[Bob] view: Diamond - 30 Days"));
        assertTrue(server.send("wait 0.25", "click Bob 45").contains("[Bob] view: Auction House (1/1)"));
        // Apples never sold: the high is $0.00.
        assertTrue(server.send("wait 0.25", "click Bob 0 SHIFT_LEFT", "wait 0.25", "click Bob 45").contains("  0: GRAY_STAINED_GLASS_PANE x1 High: $0.00 |"));

        String inside = server.send("wait 0.25", "click Bob 3 RIGHT");
        // Right click on a container listing shows what is inside it, and 31 goes back.
        assertTrue(inside.contains("[Bob] view: Contents of Bundle (36 slots)\n  0: EMERALD x10\n"), inside);
        assertTrue(server.send("wait 0.25", "click Bob 31").contains("[Bob] view: Auction House (1/1)"));
        // The shulker box holds nothing, so no contents view opens.
        assertTrue(server.send("wait 0.25", "click Bob 2 RIGHT").contains("[Bob] [AH] That container is empty."));

        String seller = server.send("wait 0.25", "click Bob 1 RIGHT");
        // Right click on a listing that is not a container opens the seller's page, where slot 11
        // counts her 1 sale.
        assertTrue(seller.contains("[Bob] view: Seller Alice (54 slots)") && seller.contains("  11: GOLD_INGOT x1 Sales | 1 | sold in total"), seller);
        String own = server.send("wait 0.25", "click Bob 49");
        // Her 3 listings are the bundle, the shulker box and diamond #4.
        assertTrue(own.contains("  0: DIAMOND x1 |") && own.contains("Page 1 of 1 | 3 listings"), own);
        server.stop();
    }

    @Test
    void antiSpamHoldsBackAQuickSecondListingAndJobsPaysNothingWhileAnAuctionScreenIsOpen() throws Exception {
        // Sets a 2-second cooldown, Jobs blocking and a $5 listing fee.
        TestServer server = start(Map.of("modules.anti_spam", true, "modules.jobs_integration", true, "anti-spam.cooldown", 2, "auctions.listing-fee", 5),
                "Vault", "Jobs");
        server.send("join Alice", "join Bob", "money Alice 100", "money Bob 100", "give Alice DIAMOND 5", "give Bob EMERALD 2");
        assertTrue(server.send("Alice /ah sell 100 1").contains("[Alice] [AH] Listed Diamond for $100.00 (#1)."));
        String again = server.send("Alice /ah sell 100 1", "money Alice", "inv Alice");
        assertTrue(again.contains("[Alice] [AH] Wait 2s before listing again."), again);
        // The items and the listing fee come back.
        assertTrue(again.contains("Alice: Vault $95.00") && again.contains("  0: DIAMOND x4"), again);
        // The cooldown is per player, so Bob lists at once.
        assertTrue(server.send("Bob /ah sell 10 1").contains("[Bob] [AH] Listed Emerald for $10.00 (#2)."));
        // The refused listing took no id, so after the 2-second wait Alice's new listing is #3.
        assertTrue(server.send("wait 2", "Alice /ah sell 100 1").contains("[Alice] [AH] Listed Diamond for $100.00 (#3)."));

        assertTrue(server.send("jobs Alice").contains("[Jobs] Paid Alice for a job action"));
        String open = server.send("Alice /ah", "jobs Alice", "jobs Bob");
        // Only the player with an auction screen open loses the payment.
        assertTrue(open.contains("[Jobs] Payment to Alice cancelled") && open.contains("[Jobs] Paid Bob for a job action"), open);
        // Closing the screen restores her payments.
        assertTrue(server.send("close Alice", "jobs Alice").contains("[Jobs] Paid Alice for a job action"));
        server.stop();
    }
}
