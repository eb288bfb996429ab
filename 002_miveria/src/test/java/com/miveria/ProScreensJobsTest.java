package com.miveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveria.gui.AdminDashboardGui;
import com.miveria.gui.AdminTab;
import com.miveria.gui.BlacklistGui;
import com.miveria.gui.CategoryGui;
import com.miveria.gui.ModerationGui;
import com.miveria.gui.SellWizardGui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The Pro screens behind the gate. Their openers are Pro hooks (the dashboard command, the moderation click, the sell
 * hook) or none at all, so the test opens each on the main thread as a Pro module would; from there the player drives
 * it with clicks and chat through the plugin's own listener.
 */
class ProScreensJobsTest extends ProJobsTest {

    /** The player's clicks, each as "SLOT [CLICK]", spaced past the menus' click cooldown. */
    private static String clicks(TestServer server, String player, String... slots) {
        List<String> lines = new ArrayList<>();
        for (String slot : slots) {
            // The wait goes before every click, the first too, so a click right after an earlier
            // send still clears the cooldown.
            lines.add("wait 0.25");
            lines.add("click " + player + " " + slot);
        }
        return server.send(lines.toArray(String[]::new));
    }

    @Test
    void dashboardTabsSaveSettingsEditTheBlacklistAndTheCategories() throws Exception {
        TestServer server = start(Map.of());
        server.send("join Admin op", "join Bob", "give Bob ACACIA_DOOR 2");

        // The stored tax is a fraction: "1.0%" on the button is 0.01 in the config.
        String general = server.onMain(() -> AdminDashboardGui.open(player("Admin"), plugin, AdminTab.GENERAL)) + clicks(server, "Admin", "10", "28");
        assertTrue(general.contains("10: GOLD_NUGGET x1 Sales Tax | Value: 1.0%"), general);
        assertTrue(general.contains("28: GRAY_DYE x1 Sales Tax Enabled | Disabled"), general);
        assertEquals(0.01, plugin.getAuctionConfig().getSalesTax());
        assertFalse(plugin.getAuctionConfig().isTaxEnabled());

        // A plain click and a shift-left click on the sounds tab make different changes. The two
        // config checks below show both.
        String modulesAndSounds = clicks(server, "Admin", "47", "24", "49", "10", "12 SHIFT_LEFT");
        assertTrue(modulesAndSounds.contains("24: LIME_DYE x1 Bidding | Enabled"), modulesAndSounds);
        assertTrue(plugin.getAuctionConfig().isModuleEnabled("silent_bids"));
        assertEquals("ENTITY_EXPERIENCE_ORB_PICKUP", plugin.getConfig().getString("sounds.sell"));
        assertEquals("NONE", plugin.getConfig().getString("sounds.cancel"));

        // Blacklist tab: the add button opens the material browser; a blacklisted item cannot be sold until removed.
        String added = clicks(server, "Admin", "51", "35", "10", "0") + server.send("Bob /ah sell 10 1");
        assertTrue(added.contains("[Admin] view: Materials: Blocks (54 slots)\n  0: ACACIA_DOOR x1"), added);
        assertTrue(added.contains("[Admin] [AH] Acacia Door blacklisted."), added);
        assertTrue(added.contains("[Bob] [AH] This item cannot be sold here."), added);
        // Slot 53 is pressed twice to get back to the blacklist tab before removing the entry in
        // slot 0.
        String removed = clicks(server, "Admin", "53", "53", "0") + server.send("Bob /ah sell 10 1");
        assertTrue(removed.contains("  0: ACACIA_DOOR x1 ACACIA_DOOR | Click to remove\n"), removed);
        assertTrue(removed.contains("[Admin] [AH] ACACIA_DOOR removed from the blacklist."), removed);
        // After removal the same item lists as #1, since the earlier attempt created no listing.
        assertTrue(removed.contains("[Bob] [AH] Listed Acacia Door for $10.00 (#1)."), removed);

        // Buy orders tab: the category editor removes a material, the browser adds it back, reset restores the defaults.
        String edited = clicks(server, "Admin", "48", "16", "0", "36", "10", "0");
        assertTrue(edited.contains("[Admin] [AH] Acacia Door removed from Blocks."), edited);
        assertTrue(edited.contains("[Admin] [AH] Acacia Door added to Blocks."), edited);
        assertTrue(plugin.getConfig().getStringList("gui.buyorder-browse.categories.BLOCKS").contains("ACACIA_DOOR"));
        // Reset deletes the category's key from the config rather than writing the defaults back.
        String reset = clicks(server, "Admin", "53", "53", "38", "53");
        assertTrue(reset.contains("[Admin] [AH] Blocks reset to its defaults."), reset);
        assertFalse(plugin.getConfig().contains("gui.buyorder-browse.categories.BLOCKS"));
        // Only the last screen shown is checked: the tab the reset returns to.
        assertTrue(reset.substring(reset.lastIndexOf("[Admin] view:")).contains("16: BOOKSHELF x1 Category Editor"), reset);
        server.stop();
    }

    @Test
    void sellWizardModerationCategoryAndBlacklistScreensDoTheirJobs() throws Exception {
        TestServer server = start(Map.of("blacklist", List.of("TNT")));
        server.send("join Admin op", "join Bob", "give Bob DIAMOND 5");

        // Sell wizard: a price typed in chat, then the listing; with another item in hand nothing is listed.
        Player bob = player("Bob");
        // The wizard opens at 100 for 2 items. The price typed in chat replaces it before the
        // listing.
        String wizard = server.onMain(() -> SellWizardGui.open(bob, plugin, bob.getInventory().getItemInMainHand(), BigDecimal.valueOf(100), 2))
                + clicks(server, "Bob", "22") + server.send("chat Bob 120") + clicks(server, "Bob", "53");
        assertTrue(wizard.contains("22: NAME_TAG x1 Price: $120.00"), wizard);
        assertTrue(wizard.contains("[Bob] [AH] Listed Diamond for $120.00 (#1)."), wizard);
        // 5 diamonds held, 2 listed: 3 remain in hand.
        assertEquals(3, bob.getInventory().getItemInMainHand().getAmount());
        // The wizard compares the hand at the final click with the one it opened on. The emerald
        // given in between makes them differ.
        String changed = server.onMain(() -> SellWizardGui.open(bob, plugin, bob.getInventory().getItemInMainHand(), BigDecimal.valueOf(100), 2))
                + server.send("give Bob EMERALD") + clicks(server, "Bob", "53");
        assertTrue(changed.contains("[Bob] [AH] The item in your hand changed. Nothing was listed."), changed);

        // Moderation: warn, seller info and back, then force-cancel mails the listing back to its seller.
        String moderated = server.onMain(() -> ModerationGui.open(player("Admin"), plugin, plugin.getAuctionManager().getAuction(1), 0))
                + clicks(server, "Admin", "15", "13", "45", "11") + server.send("Bob /ah claim");
        assertTrue(moderated.contains("[Bob] [AH] A moderator warned you about one of your listings."), moderated);
        assertTrue(moderated.contains("[Admin] view: Seller Bob (54 slots)"), moderated);
        assertTrue(moderated.contains("[Admin] [AH] Listing #1 was cancelled."), moderated);
        // The cancelled listing's 2 diamonds come back as one stack.
        assertTrue(moderated.contains("[Bob] view: Mailbox (54 slots)\n  0: DIAMOND x2"), moderated);
        // Compared by name, so any status other than ACTIVE passes.
        assertFalse(plugin.getStorage().getAuction(1).getStatus().name().equals("ACTIVE"));

        // Categories: a category shows only its listings.
        server.send("Bob /ah sell 30 1", "give Bob IRON_SWORD", "Bob /ah sell 50");
        // Slot 12 is the weapons category. Only the iron sword shows, not the diamond listing.
        String weapons = server.onMain(() -> CategoryGui.open(player("Admin"), plugin)) + clicks(server, "Admin", "12");
        assertTrue(weapons.contains("12: DIAMOND_SWORD x1 Weapons"), weapons);
        assertTrue(weapons.contains("[Admin] view: Auction House (1/1) (54 slots)\n  0: IRON_SWORD x1"), weapons);
        assertTrue(weapons.contains("1 listings"), weapons);

        // Blacklist view: any click leads to the dashboard's blacklist tab.
        String blacklist = server.onMain(() -> BlacklistGui.open(player("Admin"), plugin)) + clicks(server, "Admin", "0");
        assertTrue(blacklist.contains("[Admin] view: Blacklist (54 slots)\n  0: TNT x1 TNT | Blacklisted"), blacklist);
        // The dashboard opens on its blacklist tab, where the same entry offers removal.
        assertTrue(blacklist.contains("[Admin] view: Admin Dashboard (54 slots)\n  0: TNT x1 TNT | Click to remove"), blacklist);
        server.stop();
    }
}
