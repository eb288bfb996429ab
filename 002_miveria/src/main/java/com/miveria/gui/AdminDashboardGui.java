/*
 * Builds and opens the admin dashboard inventory for one tab. open checks the tab's permission,
 * creates a holder that records the tab and its tab page, and fills the content slots from the
 * live plugin config through the spinner, toggle and item helpers. It then draws the separator row
 * and the tab bar, applies the admin-dashboard GUI layout, and shows the inventory to the player.
 * Config values are only read and displayed here; nothing is written. The public slot and entry
 * arrays pair up by index: MODULE_SLOTS[0] (slot 10) shows MODULE_ENTRIES[0], the gui module.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.Messages;
import com.miveria.util.ItemUtil;
import com.miveria.util.TimeUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * Admin dashboard: one 54-slot screen per {@link AdminTab}. Slots 0-35 show the tab's settings
 * with their current config.yml values, 36-44 are a separator and the bottom row is the tab bar
 * (45 previous tab page, 46-52 tabs, 53 next tab page or close). GuiListener handles the clicks
 * by slot and checks the exact title, so the slots and the title here must match it.
 */
public class AdminDashboardGui {

    /**
     * Contains § colour codes (gold, then bold); they are part of the exact string that is
     * compared.
     */
    public static final String TITLE = "§6§lAdmin Dashboard";

    /** Slots of the MODULES tab; MODULE_ENTRIES[i] = {module name under "modules.", label}. */
    public static final int[] MODULE_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29};
    /**
     * Sixteen entries for the sixteen MODULE_SLOTS.
     */
    public static final String[][] MODULE_ENTRIES = {
            {"gui", "Auction GUI"}, {"mailbox", "Mailbox"}, {"expiry", "Listing Expiry"},
            {"cancel", "Cancel Listings"}, {"search", "Search"}, {"filters", "Filters"},
            {"price_history", "Price History"}, {"price_suggestions", "Price Suggestions"},
            {"price_notifications", "Price Notifications"}, {"buyorders", "Buy Orders"},
            {"bulk_sell", "Bulk Sell"}, {"sale_limits", "Sale Limits"}, {"silent_bids", "Bidding"},
            {"admin_dashboard", "Admin Dashboard"}, {"anti_spam", "Anti-Spam"},
            {"jobs_integration", "Jobs Integration"}
    };

    /** Slots of the SOUNDS tab; SOUND_ENTRIES[i] = {config path, label}. */
    public static final int[] SOUND_SLOTS = {10, 12, 14, 16, 19, 21, 23, 25, 31};
    /**
     * Nine entries for the nine SOUND_SLOTS; the last, GUI Click, sits alone in slot 31.
     */
    public static final String[][] SOUND_ENTRIES = {
            {"sounds.sell", "Sell"}, {"sounds.cancel", "Cancel"}, {"sounds.buy", "Buy"},
            {"sounds.error", "Error"}, {"sounds.expire-return", "Expired Item Returned"},
            {"sounds.bid-placed", "Bid Placed"}, {"sounds.bid-won", "Bid Won"},
            {"sounds.gui-open", "GUI Open"}, {"sounds.gui-click", "GUI Click"}
    };

    /** Sound names the SOUNDS tab cycles through (Bukkit Sound constants). */
    public static final String[] COMMON_SOUNDS = {
            "ENTITY_EXPERIENCE_ORB_PICKUP", "ENTITY_PLAYER_LEVELUP", "BLOCK_NOTE_BLOCK_PLING",
            "BLOCK_NOTE_BLOCK_BELL", "BLOCK_NOTE_BLOCK_BASS", "ENTITY_VILLAGER_YES", "ENTITY_VILLAGER_NO",
            "UI_BUTTON_CLICK", "BLOCK_CHEST_OPEN", "ENTITY_ITEM_PICKUP", "BLOCK_ANVIL_USE",
            "ENTITY_ENDERMAN_TELEPORT"
    };

    private AdminDashboardGui() {}

    /**
     * The permission node comes from the config for the tab's key. Without that permission the
     * player gets the no-permission message and no inventory opens.
     */
    public static void open(Player player, AuctionHousePlugin plugin, AdminTab tab) {
        AuctionConfig config = plugin.getAuctionConfig();
        if (!player.hasPermission(config.getAdminTabPermission(tab.getConfigKey()))) {
            Messages.sendMessage(player, "no-permission");
            return;
        }
        // The tab page picks which tabs the bar draws and whether the previous and next arrows
        // appear; it is stored in the holder together with the tab.
        int tabPage = AdminTab.pageFor(tab);
        AdminDashboardGuiHolder holder = new AdminDashboardGuiHolder(tab, tabPage);
        Inventory inv = Bukkit.createInventory(holder, 54, TITLE);
        // The holder is passed to createInventory before the inventory exists, then linked back
        // here so holder.getInventory() returns this inventory.
        holder.setInventory(inv);

        // Read fresh on each open, so values changed since the last open show up.
        FileConfiguration cfg = plugin.getConfig();
        // Each value is read with the same default the click handler starts from.
        switch (tab) {
            case GENERAL -> {
                // The tax is shown as the raw double with a % sign, e.g. a config value of 5 reads
                // "5.0%".
                inv.setItem(10, spinner(Material.GOLD_NUGGET, "Sales Tax",
                        cfg.getDouble("auctions.sales-tax", 0) + "%", "1", "10"));
                inv.setItem(12, spinner(Material.GOLD_INGOT, "Listing Fee",
                        config.formatCurrency(cfg.getDouble("auctions.listing-fee", 0)), "1", "10"));
                inv.setItem(14, spinner(Material.GOLD_BLOCK, "Listing Fee %",
                        cfg.getDouble("auctions.listing-fee-percent", 0) + "%", "0.5", "5"));
                inv.setItem(16, spinner(Material.CLOCK, "Anti-Spam Cooldown",
                        cfg.getInt("anti-spam.cooldown", 5) + "s", "1", "5"));
                inv.setItem(19, spinner(Material.CHEST, "Max Listings",
                        String.valueOf(cfg.getInt("listing-limits.default", 10)), "1", "10"));
                inv.setItem(21, spinner(Material.COMPASS, "Listing Duration",
                        TimeUtil.formatDuration(cfg.getLong("auctions.expiry-time", 86400L)), "1h", "1d"));
                inv.setItem(23, spinner(Material.IRON_NUGGET, "Min Price",
                        config.formatCurrency(cfg.getDouble("auctions.min-price", 0.01)), "1", "100"));
                inv.setItem(25, spinner(Material.DIAMOND, "Max Price",
                        config.formatCurrency(cfg.getDouble("auctions.max-price", 1_000_000)), "1000", "100000"));
                // Toggles are placed on even slots 28-34, one row below the spinners.
                inv.setItem(28, toggle(cfg, "modules.sales_tax_enabled", "Sales Tax Enabled"));
                inv.setItem(30, toggle(cfg, "auctions.allow-auction-type", "Allow Auction Listings"));
                inv.setItem(32, toggle(cfg, "features.allow-partial-buying", "Partial Buying"));
                inv.setItem(34, toggle(cfg, "features.allow-bulk-stacking", "Bulk Stacking"));
            }
            case MODULES -> {
                // Bounded by both arrays, so a length mismatch drops the extra entries instead of
                // throwing.
                for (int i = 0; i < MODULE_SLOTS.length && i < MODULE_ENTRIES.length; i++) {
                    // Paths are built as modules.<name>; e.g. index 9 reads modules.buyorders into
                    // slot 21.
                    inv.setItem(MODULE_SLOTS[i], toggle(cfg, "modules." + MODULE_ENTRIES[i][0], MODULE_ENTRIES[i][1]));
                }
            }
            case BUY_ORDERS -> {
                inv.setItem(10, toggle(cfg, "buy-orders.use-escrow", "Escrow"));
                inv.setItem(12, toggle(cfg, "buy-orders.allow-nbt-matching", "NBT Matching"));
                inv.setItem(14, toggle(cfg, "buy-orders.price-deviation-guard.enabled", "Price Deviation Guard"));
                // A plain button with no value shown, unlike the toggles and spinners around it.
                inv.setItem(16, item(Material.BOOKSHELF, "§eCategory Editor",
                        "§7Edit the materials of each buy order category"));
                inv.setItem(19, spinner(Material.PAPER, "Max Orders per Player",
                        String.valueOf(cfg.getInt("buy-orders.max-orders-per-player", 5)), "1", "5"));
                inv.setItem(21, spinner(Material.GOLD_INGOT, "Order Fee",
                        config.formatCurrency(cfg.getDouble("buy-orders.listing-fee", 0)), "1", "10"));
                inv.setItem(23, spinner(Material.GOLD_BLOCK, "Order Fee %",
                        cfg.getDouble("buy-orders.listing-fee-percent", 0) + "%", "0.5", "5"));
                inv.setItem(25, spinner(Material.CLOCK, "Order Duration",
                        TimeUtil.formatDuration(cfg.getLong("buy-orders.expiry-time", 259200L)), "1h", "1d"));
                inv.setItem(29, spinner(Material.HOPPER, "Max Fill per Sale",
                        cfg.getInt("buy-orders.max-fill-percent", 50) + "%", "5", "25"));
                inv.setItem(31, spinner(Material.COMPARATOR, "Max Price Deviation",
                        cfg.getDouble("buy-orders.price-deviation-guard.max-deviation-percent", 50) + "%", "5", "25"));
                inv.setItem(33, spinner(Material.BOOK, "Deviation Sample Size",
                        String.valueOf(cfg.getInt("buy-orders.price-deviation-guard.sample-size", 10)), "5", "25"));
            }
            case SOUNDS -> {
                for (int i = 0; i < SOUND_SLOTS.length && i < SOUND_ENTRIES.length; i++) {
                    String sound = cfg.getString(SOUND_ENTRIES[i][0], "NONE");
                    // A missing path yields NONE. Null, empty or NONE in any letter case all count
                    // as silent and draw a gray dye instead of a note block.
                    boolean silent = sound == null || sound.isEmpty() || sound.equalsIgnoreCase("NONE");
                    inv.setItem(SOUND_SLOTS[i], item(silent ? Material.GRAY_DYE : Material.NOTE_BLOCK,
                            "§e" + SOUND_ENTRIES[i][1], "§7Sound: §f" + (silent ? "NONE" : sound), "",
                            "§7Left / Right: next / previous sound", "§7Shift-click: no sound"));
                }
            }
            case SECURITY -> {
                inv.setItem(20, toggle(cfg, "security.enable-pdc-tracking", "Listing ID Tracking"));
                inv.setItem(22, toggle(cfg, "security.block-creative-sell", "Block Creative Selling"));
                inv.setItem(24, toggle(cfg, "security.strict-inventory-enforcement", "Strict Inventory Checks"));
            }
            case BLACKLIST -> {
                // A missing blacklist key gives an empty list, so only the info and add buttons
                // appear.
                List<String> blacklist = cfg.getStringList("blacklist");
                // Advances only for shown entries, so valid materials fill slots 0-33 with no
                // gaps.
                int slot = 0;
                for (String name : blacklist) {
                    // Slots 34 and 35 hold the info and add buttons; further entries are not shown.
                    if (slot >= 34) break;
                    Material mat;
                    try {
                        // Upper-cased first, so "diamond" becomes DIAMOND.
                        mat = Material.valueOf(name.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        // Unknown names take no slot, but blacklist.size() in the info item below
                        // still counts them.
                        continue;
                    }
                    inv.setItem(slot++, item(mat, "§c" + name, "§7Click to remove"));
                }
                inv.setItem(34, item(Material.NETHER_STAR, "§eBlacklist",
                        "§7" + blacklist.size() + " material(s) cannot be listed", "§7Click a material to remove it"));
                inv.setItem(35, item(Material.LIME_CONCRETE, "§aAdd Material", "§7Pick a material to blacklist"));
            }
            case ACTIONS -> {
                // Default 30 when the key is missing.
                int purgeDays = cfg.getInt("transactions.auto-purge-days", 30);
                inv.setItem(19, item(Material.REPEATER, "§aReload Config",
                        "§7Reloads config, messages and GUI layouts"));
                inv.setItem(21, item(Material.WRITABLE_BOOK, "§aExport Price History",
                        "§7Writes a CSV file to the exports folder"));
                // The purge falls back to 30 days when the setting is 0 or less.
                inv.setItem(23, item(Material.TNT, "§cPurge Old Data",
                        "§7Deletes transactions and auctions older than §f" + (purgeDays > 0 ? purgeDays : 30)
                                + " §7days",
                        "§7Click twice within 5 seconds to confirm"));
                inv.setItem(25, item(Material.BOOK, "§bMarket Statistics", "§7Prints the market statistics to chat"));
            }
        }

        // Separator and tab bar
        ItemStack separator = item(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Row 36-44 gets a gray pane whose name is a single space.
        for (int i = 36; i <= 44; i++) inv.setItem(i, separator);
        // Left empty on the first tab page, so there is no arrow back.
        if (tabPage > 0) inv.setItem(AdminTab.LEFT_ARROW_SLOT, item(Material.ARROW, "§ePrevious Tabs"));
        for (int slot = AdminTab.FIRST_TAB_SLOT; slot < AdminTab.FIRST_TAB_SLOT + AdminTab.TABS_PER_PAGE; slot++) {
            // Slots where fromSlot returns null get no icon here.
            AdminTab t = AdminTab.fromSlot(slot, tabPage);
            if (t == null) continue;
            ItemStack icon = item(t.getIcon(), t.getName(), t.getDesc());
            // The current tab gets a hidden Unbreaking enchant, so it shows the enchant glint
            // without listing the enchantment.
            if (t == tab) {
                ItemUtil.editMeta(icon, meta -> {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                });
            }
            inv.setItem(slot, icon);
        }
        // On the last tab page the slot becomes Close instead of Next; e.g. with 2 pages, page 0
        // shows Next and page 1 shows Close.
        inv.setItem(AdminTab.RIGHT_ARROW_SLOT, tabPage < AdminTab.totalPages() - 1
                ? item(Material.ARROW, "§eNext Tabs") : item(Material.BARRIER, "§cClose"));

        // The layout from the admin-dashboard GUI config is applied last, after every button is
        // placed.
        plugin.getGuiConfigManager().get("admin-dashboard").fillEmpty(inv);
        player.openInventory(inv);
    }

    /**
     * Sets the display name and lore; no lore arguments give an empty lore list, as for the
     * separator.
     */
    private static ItemStack item(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemUtil.editMeta(item, meta -> {
            meta.setDisplayName(name);
            meta.setLore(List.of(lore));
        });
        return item;
    }

    /** A numeric setting: left/right click step by the small amount, shift-clicks by the large. */
    private static ItemStack spinner(Material mat, String name, String value, String small, String large) {
        // E.g. "Sales Tax" with value "5.0%" and steps "1" and "10" gives the lore Value: 5.0%, a
        // blank line, +1 / -1, then +10 / -10.
        return item(mat, "§e" + name, "§7Value: §f" + value, "",
                "§7Left / Right: §a+" + small + " §7/ §c-" + small,
                "§7Shift-Left / Shift-Right: §a+" + large + " §7/ §c-" + large);
    }

    /** A boolean setting, read as GuiListener's toggle reads it (missing = false). */
    private static ItemStack toggle(FileConfiguration cfg, String path, String name) {
        // A missing or non-boolean value reads false, so the item shows Disabled with a gray dye.
        boolean on = cfg.getBoolean(path, false);
        return item(on ? Material.LIME_DYE : Material.GRAY_DYE, "§e" + name,
                on ? "§aEnabled" : "§cDisabled", "§7Click to toggle");
    }
}
