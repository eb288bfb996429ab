/*
 * Starts the plugin in a test server on a temporary folder and checks what the start logs and
 * which data files it writes. Console lines then drive a listing and a purchase, and the server is
 * stopped and restarted in the same folder. The first test checks that an offline seller's
 * earnings survive the stop as a saved deposit and are paid on a later join under a Vault start.
 * The second checks that an existing messages.yml is migrated before any command is run.
 */
package com.miveria;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin starts in the stand-in Paper server as the README starts it, and stops cleanly. */
class ServerStartTest {

    /**
     * One folder serves both starts in the first test, so the restart sees the config, database
     * and deposits the first run left.
     */
    @TempDir
    Path dir;

    @Test
    void startsOnTheXpEconomyListsAndSavesPendingDepositsOnStopThenRestartsOnVault() throws Exception {
        // No extra plugin is named, and the start log is expected to report the XP economy.
        TestServer server = TestServer.start(dir);
        String start = server.read();
        assertTrue(start.contains("[AuctionHouse] Economy: Using Experience (XP)"), start);
        assertTrue(start.contains("[AuctionHouse] AuctionHouse v1.0.0 enabled!"), start);
        Path data = dir.resolve("plugins/AuctionHouse");
        // These files must exist after the first start. auctions.db shows that storage was created
        // as well.
        for (String file : List.of("config.yml", "messages.yml", "categories.yml", "lang/en_US.yml", "guis/main-menu.yml", "auctions.db")) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }

        // Completing "/ah s" offers only the subcommands starting with s.
        assertTrue(server.send("join Alice op", "Alice tab /ah s").contains("[Alice] tab: sell, search"));
        String listed = server.send("give Alice DIAMOND 5", "Alice /ah sell 100 1", "Alice /ah");
        assertTrue(listed.contains("[Alice] view: Auction House (1/1) (54 slots)\n  0: DIAMOND x1 | ---------- | Seller: Alice"), listed);
        // Bob buys while Alice is away: her earnings wait as a pending XP deposit.
        server.send("quit Alice", "join Bob", "xp Bob 30", "Bob /ah", "click Bob 0", "wait 0.25", "click Bob 0");
        String stop = server.stop();
        assertTrue(stop.contains("[AuctionHouse] Disabling AuctionHouse v1.0.0\n"), stop);
        // Alice quit before Bob bought, so her earnings stay pending and are written out during
        // disable.
        assertTrue(stop.contains("[AuctionHouse] Saved 1 pending XP deposit(s)."), stop);
        assertFalse(stop.contains("Exception"), stop);

        // On Vault, with food on the XP economy: that category's provider loads the deposit and pays it when Alice joins.
        TestServer.config(dir, Map.of("economy.category-providers.FOOD", "experience"));
        // The restart names Vault, but the config now maps the FOOD category to the experience
        // provider, and that provider loads the saved deposit.
        server = TestServer.start(dir, "Vault");
        start = server.read();
        String joined = server.send("join Alice");
        server.stop();
        assertTrue(start.contains("[AuctionHouse] Economy: Using Vault (Balance Book)"), start);
        assertTrue(start.contains("[AuctionHouse] AuctionHouse v1.0.0 enabled!"), start);
        // The price of 100 is paid to Alice as 100 XP once she is back online.
        assertTrue(joined.contains("[Alice] You received 100 XP while you were away."), joined);
    }

    @Test
    void anOldMessagesFileIsMigratedOnTheFirstStart() throws Exception {
        Files.createDirectories(dir.resolve("plugins/AuctionHouse"));
        // This messages.yml exists before the plugin has ever run, holding one customized key.
        Files.writeString(dir.resolve("plugins/AuctionHouse/messages.yml"), "no-permission: \"Custom: you may not.\"\n");
        TestServer server = TestServer.start(dir);
        assertTrue(server.read().contains("[AuctionHouse] Migrated messages.yml to lang/en_US.yml"));
        // With auction.use denied, /ah answers with the no-permission text, which proves the
        // custom wording carried over into the migrated file.
        String out = server.send("join Bob", "perm Bob auction.use false", "Bob /ah");
        server.stop();
        assertTrue(out.contains("[Bob] [AH] Custom: you may not."), out);
    }
}
