/*
 * Drives the running plugin through TestServer's scripted lines (join, give, money, click, wait,
 * perm, meta and chat commands such as "Admin /ah") and checks the captured output text. Each of
 * the three tests starts a fresh server in its own temporary directory, writing config first with
 * config(dir, map) where needed, and stops it at the end. The first covers the admin subcommands
 * and their permissions, the second builds data in four other plugins' layouts with the helpers at
 * the bottom and imports it, and the third stops the webhook dispatcher and reads its queue by
 * reflection.
 */
package com.miveria;

import static com.miveria.TestServer.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miveria.webhook.DiscordWebhookManager;

/** /ah admin through the running plugin: its subcommands and permissions, the four importers, the Discord webhook. */
class AdminCommandsTest {

    /**
     * JUnit gives each test a new empty directory, so server data, config and import sources never
     * carry over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void adminSubcommandsAnswerAndCheckTheirPermissions() throws Exception {
        TestServer server = TestServer.start(dir, "Vault");
        // Admin lists a diamond as listing #1 and a gold ingot as #2. Bob then clicks slot 0,
        // which the assertions below show holds the gold, clicks again after the pause, and so
        // buys #2 for $40.
        server.send("join Admin op", "join Bob", "money Bob 500", "give Admin DIAMOND 5", "Admin /ah sell 100 1",
                "give Admin GOLD_INGOT 2", "Admin /ah sell 40 1", "Bob /ah", "click Bob 0", "wait 0.25", "click Bob 0");
        String out = server.send("Admin /ah admin lookup 2", "Admin /ah admin lookup x", "Admin /ah admin transactions",
                "Admin /ah admin transactions Bob", "Admin /ah admin transactions 2", "Admin /ah admin stats", "Admin /ah admin discord test");
        assertTrue(out.contains("[Admin] Listing #2: Gold Ingot by Admin, $40.00, SOLD\n[Admin] CREATED by Admin at "), out);
        assertTrue(out.contains("[Admin] SOLD by Bob at "), out);
        assertTrue(out.contains("[Admin] [AH] That is not a valid listing id."), out);
        assertTrue(out.contains("[Admin] Transactions, page 1:\n[Admin] #2 SOLD by Bob: Gold Ingot for $40.00 at "), out);
        assertTrue(out.contains("[Admin] Transactions of Bob, page 1:\n[Admin] #2 SOLD by Bob: Gold Ingot for $40.00 at "), out);
        // Page 2 is empty because every transaction so far fits on the first page at the default
        // page size.
        assertTrue(out.contains("[Admin] Transactions, page 2:\n[Admin] [AH] No transactions."), out);
        assertTrue(out.contains("Active listings: 1\n[Admin] Sold today: 1\n[Admin] Revenue today: $40.00\n[Admin] Top sellers:\n[Admin] Admin: 1"), out);
        assertTrue(out.contains("[Admin] [AH] The Discord webhook is not enabled."), out);

        // reload reads the file again: a page now holds one transaction.
        config(dir, Map.of("transactions.page-size", 1));
        out = server.send("Admin /ah admin reload", "Admin /ah admin transactions");
        assertTrue(out.contains("[Admin] [AH] Configuration reloaded.\n"), out);
        // Splitting on "[Admin] #" yields one more piece than there are entries, so the result of
        // 1 means exactly one transaction was printed at page size 1.
        assertEquals(1, out.split("\\[Admin] #").length - 1, out);

        out = server.send("Admin /ah", "Admin /ah admin forcecancel 1", "Admin /ah admin forcecancel 1", "Admin /ah");
        assertTrue(out.contains("[Admin] [AH] Listing #1 (Diamond) cancelled."), out);
        assertTrue(out.contains("[Admin] [AH] That listing cannot be cancelled."), out);
        // Only the last /ah view is checked, after the second forcecancel. Filler panes in slots
        // 0-44 mean no listing is left to show.
        assertTrue(out.substring(out.lastIndexOf("[Admin] view:")).contains("(54 slots)\n  0-44: BLACK_STAINED_GLASS_PANE"), out);

        // Nothing records expired items on its own: one is stored for Carol, who is away.
        AuctionHousePlugin.getInstance().getStorage().saveExpiredItem(uuid("Carol"), 7, new ItemStack(Material.EMERALD, 3), "Emerald", 1L);
        // Purging at 0 days deletes every listing and transaction. The expired item returned to
        // Carol's mailbox survives it, as the claim below shows.
        out = server.send("Admin /ah admin return Carol", "Admin /ah admin return Carol", "Admin /ah admin purge x", "Admin /ah admin purge 0");
        assertTrue(out.contains("[Admin] [AH] Returned 1 items to Carol.\n"), out);
        assertTrue(out.contains("[Admin] [AH] Carol has no items to return."), out);
        assertTrue(out.contains("[Admin] [AH] That is not a valid number."), out);
        assertTrue(out.contains("[Admin] [AH] Deleted 5 transactions and 2 listings older than 0 days."), out);
        assertTrue(server.send("join Carol", "Carol /ah claim").contains("0: EMERALD x3"));

        // auction.admin grants each sub-permission; one set to false is refused.
        out = server.send("Bob /ah admin stats", "perm Bob auction.admin", "perm Bob auction.admin.purge false",
                "Bob /ah admin stats", "Bob /ah admin purge 1");
        // The first refusal comes before the permission is set. The "= true" echo that follows it
        // comes from the perm line.
        assertTrue(out.contains("[Bob] [AH] You do not have permission to do that.\nBob: auction.admin = true"), out);
        assertTrue(out.contains("[Bob] Active listings: 0\n"), out);
        // endsWith ties the last refusal to the purge attempt, which was denied because its own
        // sub-permission is false even though auction.admin is granted.
        assertTrue(out.endsWith("[Bob] [AH] You do not have permission to do that.\n"), out);
        server.stop();
    }

    @Test
    void importsEachSourceFromTheLayoutItReads() throws Exception {
        TestServer server = TestServer.start(dir, "Vault");
        String alice = uuid("Alice").toString();
        long now = System.currentTimeMillis();

        File crazy = dir.resolve("crazy").toFile();
        YamlConfiguration data = new YamlConfiguration();
        data.set("Players." + alice + ".Items", List.of(
                Map.of("Category", "SELL", "Price", 50.0, "Time", now + 3_600_000L, "Item", base64(new ItemStack(Material.GOLD_INGOT, 4))),
                Map.of("Category", "EXPIRED", "Price", 5.0, "Item", base64(new ItemStack(Material.STONE, 2)))));
        data.save(new File(crazy, "data.yml"));

        File zah = dir.resolve("zah").toFile();
        // The third row has sold = 1 and is the one not imported, so zAuctionHouse still reports 1
        // listing and 1 mailbox item.
        sqlite(new File(zah, "auctions.db"), "auctions (seller TEXT, price REAL, item TEXT, created INTEGER, expires INTEGER, sold INTEGER, expired INTEGER)",
                new Object[] {alice, 30.0, base64(new ItemStack(Material.IRON_INGOT, 8)), now / 1000, now / 1000 + 3600, 0, 0},
                new Object[] {alice, 30.0, base64(new ItemStack(Material.COAL, 3)), now / 1000, now / 1000 - 60, 0, 1},
                new Object[] {alice, 30.0, base64(new ItemStack(Material.EMERALD, 1)), now / 1000, now / 1000 + 3600, 1, 0});

        File fadah = dir.resolve("fadah").toFile();
        sqlite(new File(fadah, "data.db"), "listings (owner_uuid TEXT, owner_name TEXT, item_stack TEXT, price REAL, creation_date INTEGER, expired INTEGER)",
                new Object[] {alice, "Alice", base64(new ItemStack(Material.DIAMOND, 16)), 160.0, now, 0},
                new Object[] {alice, "Alice", base64(new ItemStack(Material.APPLE, 5)), 10.0, now, 1});

        File akarian = dir.resolve("akarian").toFile();
        data = new YamlConfiguration();
        data.set("auctions.a.seller", alice);
        data.set("auctions.a.seller-name", "Alice");
        data.set("auctions.a.price", 20.0);
        data.set("auctions.a.start", now / 1000);
        data.set("auctions.a.end", now / 1000 + 3600);
        data.set("auctions.a.item", new ItemStack(Material.BREAD, 6));
        data.set("auctions.b.seller", alice);
        // Entry b has no price or seller name. Its end, 60 seconds in the past, sends it to the
        // mailbox.
        data.set("auctions.b.end", now / 1000 - 60);
        data.set("auctions.b.item", new ItemStack(Material.ARROW, 7));
        data.save(new File(akarian, "data.yml"));

        String out = server.send("join Admin op", "Admin /ah admin import crazyauctions " + crazy, "Admin /ah admin import zauctionhouse " + zah,
                "Admin /ah admin import fadah " + fadah, "Admin /ah admin import akarian " + akarian,
                "Admin /ah admin import fadah " + crazy, "Admin /ah admin import foo", "Admin /ah admin stats");
        for (String source : List.of("CrazyAuctions", "zAuctionHouse", "Fadah", "Akarian")) {
            assertTrue(out.contains("[Admin] [AH Migration] " + source + " import complete! 1 listings, 1 mailbox items imported."), out);
        }
        // Pointing the Fadah importer at the CrazyAuctions folder fails because that folder has no
        // data.db.
        assertTrue(out.contains("[Admin] [AH Migration] Fadah data.db not found at: " + crazy + "/data.db"), out);
        assertTrue(out.contains("[Admin] [AH] Unknown import source: foo"), out);
        // Four active listings means one from each source, and the sold zAuctionHouse row was
        // skipped.
        assertTrue(out.contains("[Admin] Active listings: 4"), out);

        // Bob buys the imported stack of 16 (slot 1) and gets 16.
        out = server.send("join Bob", "money Bob 500", "Bob /ah", "click Bob 1", "wait 0.25", "click Bob 0", "inv Bob", "money Bob",
                "join Alice", "Alice /ah claim");
        // Slot 2 shows the Akarian bread with the seller name "Alice" taken from seller-name.
        assertTrue(out.contains("  2: BREAD x6 | ---------- | Seller: Alice | Price: $20.00 | Expires in: "), out);
        assertTrue(out.contains("[Bob] [AH] You bought Diamond for $160.00."), out);
        // Bob started with $500 and paid $160, leaving $340. The stack arrives whole as 16
        // diamonds.
        assertTrue(out.contains("[Bob] inventory (main hand: slot 0)\n  0: DIAMOND x16\nBob: Vault $340.00"), out);
        assertTrue(out.contains("[Alice] view: Mailbox (54 slots)\n  0: STONE x2 | "), out);
        // Alice's mailbox holds the four expired items in the order they were imported: stone,
        // coal, apple, arrow.
        assertTrue(out.contains("  1: COAL x3 | ") && out.contains("  2: APPLE x5 | ") && out.contains("  3: ARROW x7 | "), out);
        server.stop();
    }

    @Test
    void discordWebhookQueuesAnEmbedPerEventUpToItsCapAndChecksItsUrl() throws Exception {
        config(dir, Map.of("discord.enabled", true, "discord.webhook-url", "https://discord.com/api/webhooks/1/abc",
                "discord.events.listing-created", true, "discord.events.sale", true, "discord.events.cancelled", true, "discord.events.expired", true));
        // LuckPerms is loaded here because the "meta" line below sets a per-player expiry time.
        TestServer server = TestServer.start(dir, "Vault", "LuckPerms");
        assertTrue(server.read().contains("[AuctionHouse] [Discord] Webhook dispatcher started"));
        // The send fails here: nothing leaves the machine.
        String out = server.send("join Admin op", "Admin /ah admin discord test");
        // The test message goes to a real-looking Discord URL but the send fails, and both the
        // console and the player are told.
        assertTrue(out.contains("[AuctionHouse] [Discord] Test webhook failed") && out.contains("[Admin] [AH] Test message failed."), out);

        // The dispatcher is stopped, so what the listener queues stays to be read.
        DiscordWebhookManager discord = AuctionHousePlugin.getInstance().getDiscordWebhookManager();
        // Stopping the dispatcher by reflection leaves queued payloads in messageQueue, so the
        // test can read them instead of having them sent.
        Method stop = DiscordWebhookManager.class.getDeclaredMethod("stop");
        stop.setAccessible(true);
        stop.invoke(discord);
        Field field = DiscordWebhookManager.class.getDeclaredField("messageQueue");
        field.setAccessible(true);
        Queue<?> queue = (Queue<?>) field.get(discord);

        // Six events result: diamond created, diamond sold, gold created, gold cancelled, emerald
        // created, and emerald expired once its expiry meta of 1 has passed during the wait.
        server.send("join Bob", "money Bob 500", "give Admin DIAMOND 2", "Admin /ah sell 100 1", "Bob /ah", "click Bob 0", "wait 0.25", "click Bob 0",
                "give Admin GOLD_INGOT 1", "Admin /ah sell 10 1", "Admin /ah cancel 2",
                "meta Admin auctionhouse-expiry-time 1", "give Admin EMERALD 1", "Admin /ah sell 5 1", "wait 1.1", "skip 300");
        List<String> json = new ArrayList<>();
        queue.forEach(o -> json.add((String) o));
        assertEquals(6, json.size(), json::toString);
        // 16755200 is 0xFFAA00, the colour example in DiscordEmbed, after color masks it to 24
        // bits.
        assertTrue(json.get(0).startsWith("{\"embeds\":[{\"title\":\"\uD83D\uDCE6 New Listing\",\"color\":16755200,"), json.get(0));
        assertTrue(json.get(0).contains("{\"name\":\"Item\",\"value\":\"Diamond\",\"inline\":true},{\"name\":\"Seller\",\"value\":\"Admin\",\"inline\":true},"
                + "{\"name\":\"Type\",\"value\":\"Buy Now\",\"inline\":true},{\"name\":\"Price\",\"value\":\"$100.00\",\"inline\":true}"), json.get(0));
        assertTrue(json.get(1).contains("Item Sold!") && json.get(1).contains("{\"name\":\"Buyer\",\"value\":\"Bob\",\"inline\":true}"), json.get(1));
        assertTrue(json.get(3).contains("Listing Cancelled") && json.get(3).contains("{\"name\":\"Cancelled By\",\"value\":\"Admin\","), json.get(3));
        // The expired embed is the sixth entry, index 5, because the emerald's creation comes
        // before it.
        assertTrue(json.get(5).contains("Listing Expired") && json.get(5).contains("\"description\":\"Item returned to seller's mailbox.\""), json.get(5));
        assertTrue(json.get(5).contains("\"footer\":{\"text\":\"AuctionHouse\"}"), json.get(5));

        // The queue keeps the newest up to its cap.
        config(dir, Map.of("discord.max-queue-size", 2));
        // The seventh payload, the coal listing, goes over a cap of 2. The oldest entries are
        // dropped from the head, leaving the expired embed followed by the coal listing.
        server.send("Admin /ah admin reload", "give Admin COAL 1", "Admin /ah sell 3 1");
        assertEquals(2, queue.size());
        assertTrue(queue.peek().equals(json.get(5)), queue::toString);

        // Any URL but Discord's turns the webhook off.
        config(dir, Map.of("discord.webhook-url", "https://example.com/api/webhooks/1/abc"));
        // After the bad URL disables the webhook, the new coal listing adds nothing and the queue
        // stays at 2.
        out = server.send("Admin /ah admin reload", "give Admin COAL 1", "Admin /ah sell 3 1");
        assertTrue(out.contains("[AuctionHouse] [Discord] Invalid webhook URL"), out);
        assertEquals(2, queue.size());
        assertFalse(discord.isEnabled());
        server.stop();
    }

    static UUID uuid(String name) {
        // Builds the offline-mode UUID that Bukkit derives from "OfflinePlayer:" plus the name.
        // This lets imported rows and saved mailbox items match Alice and Carol when they join
        // later.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** An item as the importers read it: Base64 of a Bukkit object stream (the stand-in's). */
    static String base64(ItemStack item) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before the bytes are read so that everything it buffered is written
        // out.
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * table is written as "name (columns)": the name is the text before the first space. The
     * placeholder count comes from the first row, so there must be at least one row and every row
     * must have that many values.
     */
    static void sqlite(File db, String table, Object[]... rows) throws Exception {
        // Creates the source's folder, since the SQLite driver creates the database file but not
        // its parent directories.
        db.getParentFile().mkdirs();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            c.createStatement().execute("CREATE TABLE " + table);
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table.substring(0, table.indexOf(' '))
                    + " VALUES (?" + ", ?".repeat(rows[0].length - 1) + ")")) {
                for (Object[] row : rows) {
                    // JDBC parameters count from 1, hence i + 1.
                    for (int i = 0; i < row.length; i++) ps.setObject(i + 1, row[i]);
                    ps.executeUpdate();
                }
            }
        }
    }
}
