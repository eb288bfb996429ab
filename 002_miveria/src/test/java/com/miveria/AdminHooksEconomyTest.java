/*
 * Drives the running AuctionHouse plugin through TestServer, which starts a server in a temporary
 * folder with the named plugins present and turns console-style lines into output text. The tests
 * check which economy serves each sale, XP deposits saved in a file, PlaceholderAPI answers, a
 * WorldGuard deny flag, LuckPerms meta limits, and the metrics, lock sweep and purge that the
 * start sets going. Each test writes its config with TestServer.config, starts the server, reads
 * the start log with read, sends lines with send, asserts on the text and then stops the server.
 */
package com.miveria;

import static com.miveria.TestServer.config;
import static com.miveria.AdminCommandsTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miveria.model.Auction;
import com.miveria.model.AuctionStatus;
import com.miveria.model.Transaction;
import com.miveria.model.TransactionAction;
import com.miveria.storage.StorageProvider;
import com.miveria.util.TransactionLock;

/** The economies, the hooks and what the start sets going, each through the running plugin and its stand-ins. */
class AdminHooksEconomyTest {

    /**
     * JUnit gives each test method a new empty folder as the server root, so plugin data lands
     * under plugins/AuctionHouse inside it.
     */
    @TempDir
    Path dir;

    @Test
    void economyProviderIsForcedOrRoutedPerCategory() throws Exception {
        // Each start in this test gets its own subfolder, so its config.yml holds only the keys
        // written for that start.
        Path routed = dir.resolve("routed");
        // Vault is the default and WEAPONS and FOOD are routed elsewhere. TOOLS names an unknown
        // provider, which must fall back, so only two overrides are counted.
        config(routed, Map.of("economy.provider", "vault", "economy.category-providers.WEAPONS", "playerpoints",
                "economy.category-providers.FOOD", "essentials", "economy.category-providers.TOOLS", "bogus"));
        TestServer server = TestServer.start(routed, "Vault", "PlayerPoints", "Essentials");
        String out = server.read();
        assertTrue(out.contains("Economy: Using Vault (Balance Book)"), out);
        assertTrue(out.contains("Unknown economy provider 'bogus' for category TOOLS, falling back to default."), out);
        assertTrue(out.contains("Category WEAPONS will use economy: PlayerPoints") && out.contains("Category FOOD will use economy: EssentialsX"), out);
        assertTrue(out.contains("Economy: Multi-Provider Router active (2 category override(s))."), out);
        // Bob buys the diamond, the sword and the bread (the newest shows first): each sale moves money in its category's economy.
        out = server.send("join Alice", "join Bob", "money Bob 500", "give Alice DIAMOND 1", "Alice /ah sell 100 1",
                "give Alice DIAMOND_SWORD 1", "Alice /ah sell 30 1", "give Alice BREAD 1", "Alice /ah sell 5 1",
                "Bob /ah", "click Bob 2", "wait 0.25", "click Bob 0", "Bob /ah", "click Bob 1", "wait 0.25", "click Bob 0",
                "Bob /ah", "click Bob 0", "wait 0.25", "click Bob 0", "money Alice", "money Bob");
        // Bob holds 500 in each economy and pays 100 Vault, 30 PlayerPoints and 5 Essentials,
        // ending on 400, 470 and 495.0, while Alice receives exactly each price.
        assertTrue(out.contains("Alice: Vault $100.00, PlayerPoints 30, Essentials 5.0\nBob: Vault $400.00, PlayerPoints 470, Essentials 495.0"), out);
        server.stop();

        // Each pair is a provider key and the name the start log gives it; each forced provider
        // gets a fresh folder and start.
        for (String[] forced : new String[][] {{"playerpoints", "PlayerPoints"}, {"essentials", "EssentialsX"}, {"experience", "Experience (XP)"}}) {
            Path folder = dir.resolve(forced[0]);
            config(folder, Map.of("economy.provider", forced[0]));
            server = TestServer.start(folder, "Vault", "PlayerPoints", "Essentials");
            out = server.read();
            server.stop();
            // The newline right after the name keeps the check to that exact name.
            assertTrue(out.contains("Economy: Using " + forced[1] + "\n"), out);
        }
        Path missing = dir.resolve("missing");
        config(missing, Map.of("economy.provider", "vault"));
        // Only PlayerPoints is present while Vault is configured, so the start must refuse rather
        // than pick another economy.
        server = TestServer.start(missing, "PlayerPoints");
        out = server.read();
        server.stop();
        // The newline and bracket after the message require the Vault error to end its own log
        // line.
        assertTrue(out.contains("Economy provider set to 'vault' but Vault was not found!\n[")
                && out.contains("No economy provider available! Disabling..."), out);
        // With no enabled line, the plugin never finished its start.
        assertFalse(out.contains("enabled!"), out);
    }

    @Test
    void pendingXpDepositsSavedLastTimeArePaidWhenTheSellerJoins() throws Exception {
        // The file is written under the server root before the start, so the plugin finds it when
        // it loads.
        File pending = dir.resolve("plugins/AuctionHouse/pending-xp-deposits.yml").toFile();
        YamlConfiguration saved = new YamlConfiguration();
        saved.set(uuid("Alice").toString(), 100);
        // A key that is not a UUID must be skipped, which is why the log counts only 1 deposit.
        saved.set("not-a-player", 5);
        saved.save(pending);
        TestServer server = TestServer.start(dir);
        assertTrue(server.read().contains("[AuctionHouse] Loaded 1 pending XP deposit(s).\n"));
        String out = server.send("join Alice", "xp Alice", "quit Alice", "join Alice", "xp Alice");
        // 100 points make level 7 on the game's curve: levels 0 to 7 cost 7+9+11+13+15+17+19 = 91,
        // and the next level needs 21 more.
        assertTrue(out.contains("[Alice] You received 100 XP while you were away.\nAlice: level 7, 100 experience points\n"), out);
        // Splitting on the phrase gives one more piece than it has occurrences, so this asserts
        // the deposit was paid on the first join only.
        assertEquals(1, out.split("You received").length - 1, out);
        server.stop();
        // After the stop the file holds no keys: both the paid deposit and the unreadable key are
        // gone.
        assertTrue(YamlConfiguration.loadConfiguration(pending).getKeys(false).isEmpty());
    }

    @Test
    void placeholdersAnswerFromTheMarket() throws Exception {
        TestServer server = TestServer.start(dir, "Vault", "PlaceholderAPI");
        assertTrue(server.read().contains("[AuctionHouse] PlaceholderAPI integration enabled."));
        // The browser lists newest first, so slot 2 is the first diamond at 100. After the
        // purchase Alice has two active listings and one sale.
        String out = server.send("join Alice", "join Bob", "money Bob 500", "give Alice DIAMOND 2", "Alice /ah sell 100 1", "Alice /ah sell 40 1",
                "give Alice GOLD_INGOT 1", "Alice /ah sell 10 1", "Bob /ah", "click Bob 2", "wait 0.25", "click Bob 0",
                "papi Alice %auctionhouse_total_sales% %auctionhouse_active_listings% %auctionhouse_revenue_today% %auctionhouse_total_volume_24h%",
                "papi Alice %auctionhouse_player_listings% %auctionhouse_player_total_sold% %auctionhouse_player_total_earned% %auctionhouse_mailbox_count%",
                "papi Bob %auctionhouse_player_active_listings% %auctionhouse_player_total_sold% %auctionhouse_player_total_earned%",
                "papi Alice %auctionhouse_avg_price_diamond% %auctionhouse_cheapest_diamond% %auctionhouse_avg_price_gold_ingot% %auctionhouse_cheapest_stone%",
                "papi Alice %auctionhouse_avg_price_foo% %auctionhouse_nothing%");
        // In order: 1 sale, 2 active, $100.00 today, volume 1. Alice has 2 listings, 1 sold,
        // $100.00 earned and an empty mailbox, and Bob has none. The diamond average counts only
        // the sold 100, while the cheapest active diamond is 40. Gold has no sales and stone no
        // listing. An unknown material gives an error, and an unknown placeholder comes back
        // unchanged.
        assertTrue(out.contains("\n1 2 $100.00 1\n2 1 $100.00 0\n0 0 $0.00\n$100.00 $40.00 none N/A\nInvalid material: FOO %auctionhouse_nothing%\n"), out);
        server.stop();
    }

    /** WorldGuard takes a flag only once per JVM (its stand-in's registry lives on), so this is the one start with it. */
    @Test
    void worldGuardFlagDenyBlocksTheAuctionHouse() throws Exception {
        TestServer server = TestServer.start(dir, "WorldGuard");
        assertTrue(server.read().contains("[AuctionHouse] WorldGuard integration: auction-house-use flag registered."));
        // The deny also holds for the op, so all three commands, the admin one included, are
        // refused.
        String out = server.send("join Alice", "join Admin op", "flag auction-house-use deny", "Alice /ah", "Alice /ah sell 5", "Admin /ah admin stats");
        assertEquals(3, out.split("\\[AH] The auction house is not available in this world.").length - 1, out);
        assertTrue(server.send("flag auction-house-use allow", "Alice /ah").contains("[Alice] view: Auction House"));
        // Unsetting the flag opens the house again, just as allow does.
        assertTrue(server.send("flag auction-house-use none", "Admin /ah").contains("[Admin] view: Auction House"));
        server.stop();
    }

    @Test
    void luckPermsMetaSetsListingsFeeExpiryTaxAndMailbox() throws Exception {
        // The names are this test's own: the hook keeps the stand-in's API for the rest of the JVM.
        TestServer server = TestServer.start(dir, "Vault", "LuckPerms");
        assertTrue(server.read().contains("[AuctionHouse] LuckPerms integration enabled."));
        // Lucy's meta sets a cap of 3 listings, a fee of 7 per listing, 120 seconds of expiry and
        // 10 percent tax, so the fourth sell hits the cap.
        String out = server.send("join Lucy", "join Luke op", "money Lucy 100", "money Luke 500", "meta Lucy auctionhouse-max-listings 3",
                "meta Lucy auctionhouse-listing-fee 7", "meta Lucy auctionhouse-expiry-time 120", "meta Lucy auctionhouse-tax-rate 10",
                "give Lucy DIAMOND 2", "Lucy /ah sell 100 1", "give Lucy GOLD_INGOT 1", "Lucy /ah sell 10 1",
                "give Lucy EMERALD 1", "Lucy /ah sell 10 1", "give Lucy DIAMOND 1", "Lucy /ah sell 10 1", "Lucy /ah active", "money Lucy",
                "Luke /ah", "click Luke 2", "wait 0.25", "click Luke 0", "money Lucy");
        assertTrue(out.contains("[Lucy] [AH] You have reached your limit of 3 listings."), out);
        // The 120-second expiry shows as one minute and some fifty seconds left by the time /ah
        // active runs.
        assertTrue(out.contains("[Lucy] #1 Diamond x1 - $100.00 (1m 5"), out);
        // Three accepted listings at a fee of 7 each take 21 from her 100, leaving 79.
        assertTrue(out.contains("Lucy: Vault $79.00\n"), out);
        // Slot 2 holds listing #1, the diamond at 100. The 10 percent tax leaves 90, and 79 + 90 =
        // 169.
        assertTrue(out.contains("[Lucy] [AH] Luke bought your Diamond for $100.00. Tax: $10.00. You received $90.00.\n"), out);
        assertTrue(out.endsWith("Lucy: Vault $169.00\n"), out);
        // Two listings go to Lucy's mailbox while she is away; over her cap of one, one is handed to her as she joins.
        out = server.send("quit Lucy", "Luke /ah admin forcecancel 2", "Luke /ah admin forcecancel 3", "meta Lucy auctionhouse-max-mailbox 1",
                "join Lucy", "inv Lucy");
        assertTrue(out.contains("[Lucy] [AH] 1 mailbox items were delivered to you."), out);
        // The single item delivered on join is the gold ingot.
        assertTrue(out.endsWith("[Lucy] inventory (main hand: slot 0)\n  0: GOLD_INGOT x1\n"), out);
        server.stop();
    }

    @Test
    void startRunsMetricsAndTheUpdateCheckAndSchedulesTheLockSweepAndAutoPurge() throws Exception {
        // A purge age of one day makes records two days old eligible.
        config(dir, Map.of("transactions.auto-purge-days", 1));
        TestServer server = TestServer.start(dir);
        String start = server.read();
        assertTrue(start.contains("[AuctionHouse] AuctionHouse v1.0.0 enabled!\n"), start);
        // The start must log no warning, error or exception.
        assertFalse(start.contains("WARNING") || start.contains("SEVERE") || start.contains("Exception"), start);
        // bStats (com.miveria.lib.bstats) gave the server its id and kept the admin's opt-out.
        YamlConfiguration bStats = YamlConfiguration.loadConfiguration(dir.resolve("plugins/bStats/config.yml").toFile());
        assertTrue(bStats.isSet("serverUuid") && !bStats.getBoolean("enabled"), bStats.saveToString());

        // Two days back in milliseconds, at 86,400,000 per day.
        long old = System.currentTimeMillis() - 2 * 86_400_000L;
        StorageProvider storage = AuctionHousePlugin.getInstance().getStorage();
        // Written straight to storage rather than through commands, so the record can carry old
        // timestamps.
        int oldId = storage.saveAuction(new Auction.Builder().seller(uuid("Alice")).sellerName("Alice").item(new ItemStack(Material.STONE))
                .itemName("Stone").price(5).createdAt(old).expiresAt(old).status(AuctionStatus.SOLD).build());
        storage.saveTransaction(new Transaction.Builder().auctionId(oldId).action(TransactionAction.SOLD).actorUuid(uuid("Bob")).actorName("Bob")
                .itemName("Stone").price(5).timestamp(old).build());
        // No listing uses a negative id. Lock -1 is left unheld, while this thread holds -2.
        ReentrantLock idle = TransactionLock.getAuctionLock(-1);
        ReentrantLock held = TransactionLock.getAuctionLock(-2);
        held.lock();
        try {
            // skip advances the server clock in seconds: 300 here and 3300 later make an hour in
            // all. By 300 the lock sweep has run.
            server.send("join Alice op", "give Alice DIAMOND 1", "Alice /ah sell 10 1", "skip 300");
            // The sweep dropped the idle lock, so asking again yields a new object.
            assertNotSame(idle, TransactionLock.getAuctionLock(-1));
            TransactionLock.cleanupAuction(-2);
            // A held lock survives cleanup, so its holder and later callers share the same object.
            assertSame(held, TransactionLock.getAuctionLock(-2));
        } finally {
            // Unlocking in finally keeps a failed assertion from leaving -2 held.
            held.unlock();
        }
        // Before the purge, the old listing and its SOLD record are still found.
        assertTrue(server.send("Alice /ah admin lookup " + oldId).contains("SOLD by Bob"));
        // An hour on, the purge drops what is older than a day and keeps the rest.
        String out = server.send("skip 3300", "Alice /ah admin lookup " + oldId, "Alice /ah admin transactions");
        assertTrue(out.contains("[Alice] [AH] That listing was not found."), out);
        // Only #2, the CREATED record of Alice's diamond, remains; #1, the Stone sale, was purged.
        assertTrue(out.contains("[Alice] Transactions, page 1:\n[Alice] #2 CREATED by Alice: Diamond for $10.00 at "), out);
        assertFalse(out.contains("Stone"), out);
        server.stop();
    }
}
