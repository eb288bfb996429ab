/*
 * Plays the mod's jobs through HostMain inside this JVM. start launches a game on the temporary
 * folder, collects every output line into a shared buffer and keeps the consumer that takes
 * console lines. run feeds lines and returns only the output they produced. clickOn reads the open
 * screen's dump and clicks the centre of a named widget. Tests prepare state first, by writing a
 * listings JSON or a config TOML, then assert on logs, screen dumps, inventories and the saved
 * JSON; calling start again restarts the game on the same folder.
 */
package com.miveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.neoforge.HostMain;

/** The mod's jobs, each played through the stand-in NeoForge host as a player at its console would. */
class ModHostTest {

    @TempDir
    Path dir;

    /**
     * Holds all host output since the last start; run slices this buffer by length.
     */
    private final StringBuilder out = new StringBuilder();
    /**
     * Set by start, so run and clickOn need a start first.
     */
    private Consumer<String> host;

    /** Starts a game on the mod of the class path (as after a restart when one ran before) and feeds it the lines. */
    private String start(String... lines) throws Exception {
        // Clearing first makes a second start return only its own log.
        out.setLength(0);
        host = HostMain.start(dir, null, line -> out.append(line).append('\n'));
        return out + run(lines);
    }

    private String run(String... lines) {
        // The length before feeding marks where this batch begins, so only output written by the
        // time accept returns is counted.
        int from = out.length();
        for (String line : lines) host.accept(line);
        return out.substring(from);
    }

    /** Clicks the middle of the first thing the open screen draws whose line names it. */
    private void clickOn(String what) {
        // Drawn elements are the dump lines indented by two spaces. The first one naming the text
        // is used, and orElseThrow fails the test when none does.
        String drawn = run("screen").lines().filter(l -> l.startsWith("  ") && l.contains(what)).findFirst().orElseThrow();
        // The box reads x,y then width x height, as in 340,272 80x18.
        Matcher box = Pattern.compile("(\\d+),(\\d+) (\\d+)x(\\d+)").matcher(drawn);
        assertTrue(box.find(), drawn);
        int x = Integer.parseInt(box.group(1)) + Integer.parseInt(box.group(3)) / 2;
        // For 340,272 80x18 the click lands at 380,281; integer halving rounds odd sizes down.
        int y = Integer.parseInt(box.group(2)) + Integer.parseInt(box.group(4)) / 2;
        run("click " + x + " " + y);
    }

    private void seedListings(String... listings) throws Exception {
        Files.createDirectories(dir.resolve("world"));
        // The file holds a JSON array of the given objects, or an empty array when none are given.
        Files.writeString(dir.resolve("world/auctionhouse_listings.json"), "[" + String.join(",", listings) + "]");
    }

    /** A listing as the JSON file keeps it; the seller's id is the offline-mode one the host gives that player. */
    private static String listing(int n, String seller, String itemId, int count, int price) {
        // Built from the bytes of OfflinePlayer: plus the name, so the id matches the one the host
        // derives for that player.
        UUID sellerId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + seller).getBytes(StandardCharsets.UTF_8));
        // The listing id is new UUID(0, n), so listing 2 prints as zeros ending in 2, which is the
        // form /ahdebug buy as takes.
        return String.format("{\"id\":\"%s\",\"sellerId\":\"%s\",\"sellerName\":\"%s\",\"itemId\":\"%s\",\"count\":%d,\"price\":%d}",
                new UUID(0, n), sellerId, seller, itemId, count, price);
    }

    @Test
    void startConstructsTheModsRegistersItsPartsAndLoadsTheListings() throws Exception {
        seedListings(listing(1, "Alex", "minecraft:emerald", 5, 100));
        String log = start("join Steve", "use Steve auctionhouse:auction_table", "screen");
        assertTrue(log.contains("constructed mod auctionhouse: com.miveria.AuctionHouse\nconstructed mod auctionhouse: com.miveria.AuctionHouseClient"));
        // No TOML was written, so 25 is the rate the mod starts with.
        assertTrue(log.contains("auctionhouse-atm.toml: dollarsPerEmerald = 25"));
        assertTrue(log.contains("registered block: auctionhouse:auction_table, auctionhouse:bank_table"));
        assertTrue(log.contains("registered item: auctionhouse:auction_table, auctionhouse:bank_table, auctionhouse:dollar_sign"));
        assertTrue(log.contains("registered block_entity_type: auctionhouse:auction_table, auctionhouse:bank_table"));
        assertTrue(log.contains("creative tab auctionhouse:auctionhouse \"Auction House\": auctionhouse:auction_table, auctionhouse:bank_table"));
        assertTrue(log.contains("creative tab minecraft:building_blocks: auctionhouse:auction_table, auctionhouse:bank_table"));
        // Pieces minus one count the occurrences, so each direction is named exactly five times.
        assertEquals(5, log.split("\\(to server\\)").length - 1);
        assertEquals(5, log.split("\\(to client\\)").length - 1);
        assertTrue(log.contains("commands: /ahmoney, /ahdebug"));
        assertTrue(log.contains("\"Seller: Alex\""));
    }

    @Test
    void browseFiltersAndBuysPayingTheSellerTakingOwnListingsBackAndLeavingWhatIsTooDear() throws Exception {
        // A listing's price is per item: the 5 emeralds cost $100.
        seedListings(listing(1, "Alex", "minecraft:emerald", 5, 20), listing(2, "Alex", "minecraft:barrier", 2, 500),
                listing(3, "Steve", "minecraft:emerald", 3, 7));
        // Steve's 150 cannot cover the barriers at 2 x 500, and the search hides the emeralds.
        start("join Steve", "join Alex", "Steve /ahmoney set Steve 150", "use Steve auctionhouse:auction_table", "type Search barrier");
        String shown = run("screen");
        // The newline after the id confines the check to a row ending in the emerald id.
        assertTrue(shown.contains("minecraft:barrier") && !shown.contains("minecraft:emerald\n"), shown);
        clickOn("minecraft:barrier");
        shown = run("press Buy", "screen");
        // The refused buy leaves the listing in place and Steve with $150.
        assertTrue(shown.contains("\"$500\"") && shown.contains("\"$150\""), shown);

        // With no row selected, the Buy button is inactive.
        assertTrue(run("type Search emerald", "screen").contains("button Buy 340,272 80x18 inactive"));
        // Switching tabs keeps the search text, which the next dump still shows.
        run("press Sell", "press Browse");
        clickOn("emerald  x5");
        shown = run("press Buy", "screen");
        // 5 emeralds at $20 cost $100, so 150 - 100 = 50. The row disappears and the selection is
        // cleared.
        assertTrue(shown.contains("editbox Search \"emerald\"") && shown.contains("\"$50\"") && !shown.contains("emerald  x5"), shown);
        assertTrue(!shown.contains("list_row_selected") && shown.contains("button Buy 340,272 80x18 inactive"), shown);
        assertTrue(run("Steve /ahmoney get Alex").contains("Alex balance = $100"));
        // Steve's own listing, 3 at $7, comes back free: his balance stays $50 and 5 + 3 = 8
        // emeralds share slot 0.
        clickOn("emerald  x3");
        shown = run("press Buy", "screen", "inv Steve");
        assertTrue(shown.contains("\"$50\"") && !shown.contains("emerald  x3") && shown.contains("slot 0: 8 minecraft:emerald"), shown);
    }

    @Test
    void sellTabListsTheChosenItemsForTheFee() throws Exception {
        start("join Steve", "join Alex", "give Steve minecraft:emerald 10", "Steve /ahmoney set Steve 100",
                "use Steve auctionhouse:auction_table", "press Sell");
        clickOn("minecraft:emerald");
        // The fee is 10 percent of quantity times price: 4 x 50 = 200, so $20.
        assertTrue(run("type Qty 4", "type Price 50", "screen").contains("Listing fee (10%): $20"));
        String shown = run("press Create", "press Browse", "screen", "inv Steve");
        // 100 - 20 = 80, and 10 - 4 = 6 emeralds remain.
        assertTrue(shown.contains("\"Seller: Steve\"") && shown.contains("\"$80\"") && shown.contains("slot 0: 6 minecraft:emerald"), shown);
        String json = Files.readString(dir.resolve("world/auctionhouse_listings.json"));
        // The saved file keeps the per-item price of 50 next to a count of 4.
        assertTrue(json.contains("\"sellerName\": \"Steve\"") && json.contains("\"count\": 4") && json.contains("\"price\": 50"), json);
    }

    @Test
    void bankTableTradesEmeraldsAtTheConfiguredRate() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Written before the start, so the mod reads 40 instead of the default 25.
        Files.writeString(dir.resolve("config/auctionhouse-atm.toml"), "dollarsPerEmerald = 40\n");
        String shown = start("join Steve", "give Steve minecraft:emerald 3", "use Steve auctionhouse:bank_table", "screen");
        assertTrue(shown.contains("screen opened: ATM") && shown.contains("\"Rate: $40 per Emerald\"") && shown.contains("\"Balance: $0\"")
                && shown.contains("button minecraft:emerald 295,200 50x30 inactive"), shown);
        // Each dollar_sign press trades one emerald for $40: two presses give $80 and leave 1 of
        // 3.
        shown = run("press dollar_sign", "press dollar_sign", "screen");
        assertTrue(shown.contains("\"Balance: $80\"") && shown.contains("\"Emeralds: 1\""), shown);
        // The emerald button buys one back for $40: 80 - 40 = 40, and slot 0 holds 1 + 1 = 2.
        shown = run("press emerald", "screen", "inv Steve");
        assertTrue(shown.contains("\"Balance: $40\"") && shown.contains("slot 0: 2 minecraft:emerald"), shown);
    }

    @Test
    void moneyCommandsAndDebugPurchases() throws Exception {
        seedListings(listing(1, "Alex", "minecraft:emerald", 5, 20), listing(2, "Alex", "minecraft:barrier", 2, 25));
        String said = start("join Steve", "join Alex", "Steve /ahmoney give Alex 30", "Alex /ahmoney", "Alex /ahmoney set Alex 5",
                "Steve /ahdebug money set Bob 500", "Steve /ahdebug money give Bob 20", "Steve /ahdebug money get Bob");
        // Alex's own set is answered with Unknown and changes nothing, as the later 30 + 100 + 50
        // = 180 shows.
        assertTrue(said.contains("[Steve] [AuctionHouse] Alex balance = $30\n[Alex] [AuctionHouse] Balance: $30\n[Alex] Unknown"), said);
        // Bob never joined, yet he is funded by name: 500 + 20 = 520.
        assertTrue(said.contains("[AHDebug] give Bob +$20 -> $520") && said.contains("[AHDebug] Bob balance = $520"), said);
        // firstas takes the first listing, and as takes one by id. new UUID(0, 2) is the barriers,
        // and the third call finds nothing left.
        said = run("Steve /ahdebug buy firstas Bob", "Steve /ahdebug buy as " + new UUID(0, 2) + " Bob", "Steve /ahdebug buy firstas Bob",
                "Steve /ahmoney get Alex", "inv Steve");
        // 5 emeralds at $20 take 520 to 420, then 2 barriers at $25 take 420 to 370. The items go
        // to Steve, who sent the command.
        assertTrue(said.contains("'Bob' bought minecraft:emerald x5 for $100 (buyer now $420). Item delivered to: Steve"), said);
        assertTrue(said.contains("'Bob' bought minecraft:barrier x2 for $50 (buyer now $370)") && said.contains("No listings available."), said);
        assertTrue(said.contains("Alex balance = $180") && said.contains("slot 1: 2 minecraft:barrier"), said);
    }

    @Test
    void balancesAndListingsOutliveARestart() throws Exception {
        seedListings(listing(1, "Alex", "minecraft:emerald", 5, 20), listing(2, "Alex", "minecraft:barrier", 2, 25));
        // stop ends the first game, so the second start reloads everything from the folder.
        start("join Steve", "Steve /ahmoney set Steve 70", "Steve /ahdebug buy firstas Bob", "stop");
        String shown = start("join Steve", "join Alex", "Steve /ahmoney", "Steve /ahmoney get Alex",
                "use Steve auctionhouse:auction_table", "screen");
        // After the restart Steve still has 70, and Alex holds the 100 from Bob's purchase.
        assertTrue(shown.contains("Balance: $70") && shown.contains("Alex balance = $100"), shown);
        assertTrue(shown.contains("minecraft:barrier") && !shown.contains("emerald  x5"), shown);
    }

    @Test
    void hudHintsAtTheAuctionTableAndTheRenderersDrawTheirItems() throws Exception {
        String frame = start("join Steve", "use Steve auctionhouse:auction_table", "screen");
        assertTrue(frame.contains("hud text 221,204 198x9 \"Right click to open Auction House\""), frame);
        // (?s) lets .* cross lines, and the angles may print as -0.0.
        assertTrue(frame.matches("(?s).*world auctionhouse:auction_table at 0,64,0: item 1 minecraft:emerald GROUND at 0.50,65.\\d\\d,0.50 "
                + "rotation -?0.0,-?\\d+.\\d,-?0.0 scale 0.65,0.65,0.65 light 15728640\n.*"), frame);
        frame = run("use Steve auctionhouse:bank_table", "screen");
        assertFalse(frame.contains("Right click"), frame);
        // The bank table at 3,64,0 draws its item at the block centre, x + 0.5, and shows no hint.
        assertTrue(frame.contains("world auctionhouse:bank_table at 3,64,0: item 1 auctionhouse:dollar_sign GROUND at 3.50,65."), frame);
        assertTrue(frame.contains("scale 0.65,0.65,0.65 light 15728880"), frame);
    }
}
