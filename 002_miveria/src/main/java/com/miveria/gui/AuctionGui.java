/*
 * Builds the paged browse inventory for one player: it reads that player's FilterState, turns it
 * into a filtered and sorted auction list, clamps the requested page, then lays out the listing
 * items and config-driven buttons before opening the inventory and playing the open sound. Layout
 * (size, title, listing slots, button slots and items) comes from the "main-menu" GuiConfig, and
 * each listing's lore is built in buildAuctionDisplayItem. The sorted list is stored on the
 * AuctionGuiHolder, so the open inventory keeps the order it was drawn from. buildAuctionList
 * gives other code the same filtering without opening anything.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.Auction;
import com.miveria.model.AuctionCategory;
import com.miveria.util.MoneyUtil;
import com.miveria.util.TimeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds and opens the main auction house browse GUI.
 * GUI structure is read from GuiConfig; item/auction logic comes from code.
 */
public class AuctionGui {

    /**
     * Private constructor, since the class is used only through its static methods.
     */
    private AuctionGui() {}

    public static void open(Player player, AuctionHousePlugin plugin, int page) {
        AuctionConfig config  = plugin.getAuctionConfig();
        GuiConfig     gc      = plugin.getGuiConfigManager().get("main-menu");
        FilterState   state   = plugin.getFilterManager().getFilter(player.getUniqueId());

        int invSize = gc.getSize();
        int[] listingSlots = gc.getListingSlots();
        // Page size is the number of configured listing slots; if none are configured, paging
        // still counts 45 listings per page.
        int pageSize = listingSlots.length > 0 ? listingSlots.length : 45;

        // Fetched before the page is clamped, because the page count depends on the list size.
        List<Auction> auctions = getFilteredAuctions(plugin, state);

        // Clamp page
        int totalPages = Math.max(1, (int) Math.ceil((double) auctions.size() / pageSize));
        // With 100 listings and 28 slots there are ceil(100/28) = 4 pages, so a request for page 5
        // becomes page 3; an empty list still counts as one page, so the page becomes 0.
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0)           page = 0;

        // The holder is created first because Bukkit.createInventory takes it as the owner;
        // setInventory then links it back to the inventory.
        AuctionGuiHolder holder = new AuctionGuiHolder(page);
        holder.setCachedAuctions(auctions);

        // Title with placeholders
        Map<String, String> titlePlaceholders = Map.of(
                "%page%", String.valueOf(page + 1),
                "%max_page%", String.valueOf(totalPages),
                "%total_listings%", String.valueOf(auctions.size())
        );
        // Page numbers shown to players are one-based, while the page variable is zero-based.
        String title = gc.getTitle(titlePlaceholders);
        Inventory inv = Bukkit.createInventory(holder, invSize, title);
        holder.setInventory(inv);

        // Fill background
        gc.fillEmpty(inv);

        // Place auction items
        int start = page * pageSize;
        // On the last page of the 100-listing example, start is 84 and end is 100, so 16 listings
        // are drawn; end never goes past the list size.
        int end   = Math.min(start + pageSize, auctions.size());
        for (int idx = 0; idx < (end - start); idx++) {
            Auction auction = auctions.get(start + idx);
            ItemStack display = buildAuctionDisplayItem(auction, player, config);
            // Listings beyond the end of listingSlots are built but never placed.
            if (idx < listingSlots.length) {
                inv.setItem(listingSlots[idx], display);
            }
        }

        // Place navigation items from config

        // Previous Page
        if (page > 0 || !gc.isItemHidden("previous-page")) {
            // The arrow is placed only when an earlier page exists; on page 0 nothing is set in
            // that slot here.
            if (page > 0) {
                int slot = gc.getItemSlot("previous-page");
                if (slot >= 0) inv.setItem(slot, gc.getItem("previous-page"));
            }
        }

        // Next Page
        if (end < auctions.size() || !gc.isItemHidden("next-page")) {
            // The next arrow appears only while listings remain after this page, that is while end
            // is below the list size.
            if (end < auctions.size()) {
                int slot = gc.getItemSlot("next-page");
                if (slot >= 0) inv.setItem(slot, gc.getItem("next-page"));
            }
        }

        // Filter button
        if (config.isModuleEnabled("filters")) {
            // The button appears only when the filters module is on and a slot is configured; a
            // negative slot skips it.
            int filterSlot = gc.getItemSlot("filter");
            if (filterSlot >= 0) {
                Map<String, String> filterPlaceholders = new HashMap<>();
                // Shows one message when any filter is active and another when none is set.
                filterPlaceholders.put("%current_filter%", state.hasFilters()
                        ? Messages.get("gui-filter-active-dot")
                        : Messages.get("gui-filter-none"));
                inv.setItem(filterSlot, gc.getItem("filter", filterPlaceholders));
            }
        }

        // My Listings
        int myListingsSlot = gc.getItemSlot("my-listings");
        if (myListingsSlot >= 0) {
            inv.setItem(myListingsSlot, gc.getItem("my-listings"));
        }

        // Page info
        int pageInfoSlot = gc.getItemSlot("page-info");
        if (pageInfoSlot >= 0) {
            // Uses the same placeholders as the title.
            Map<String, String> pageInfoPlaceholders = Map.of(
                    "%page%", String.valueOf(page + 1),
                    "%max_page%", String.valueOf(totalPages),
                    "%total_listings%", String.valueOf(auctions.size())
            );
            inv.setItem(pageInfoSlot, gc.getItem("page-info", pageInfoPlaceholders));
        }

        // Buy Orders
        if (config.isModuleEnabled("buyorders")) {
            int boSlot = gc.getItemSlot("buy-orders");
            if (boSlot >= 0) inv.setItem(boSlot, gc.getItem("buy-orders"));
        }

        // Mailbox
        if (config.isModuleEnabled("mailbox")) {
            int mailboxSlot = gc.getItemSlot("mailbox");
            if (mailboxSlot >= 0) inv.setItem(mailboxSlot, gc.getItem("mailbox"));
        }

        // Nav bar
        gc.fillNavBar(inv);

        // The inventory opens only after every slot has been set, and the sound plays once it is
        // open.
        player.openInventory(inv);
        config.playSound(player, "gui-open");
    }

    /** Opens with specific category and search applied */
    public static void open(Player player, AuctionHousePlugin plugin, int page,
                             AuctionCategory category, String searchQuery) {
        // Writes the category and search into the player's stored FilterState before opening, so
        // they stay in effect for later opens and page changes until something changes them.
        FilterState state = plugin.getFilterManager().getFilter(player.getUniqueId());
        state.setCategory(category);
        state.setSearchQuery(searchQuery);
        open(player, plugin, page);
    }

    public static List<Auction> buildAuctionList(Player player, AuctionHousePlugin plugin) {
        // Applies the player's current filters to return the same order the browse GUI shows,
        // without building an inventory.
        FilterState state = plugin.getFilterManager().getFilter(player.getUniqueId());
        return getFilteredAuctions(plugin, state);
    }

    private static ItemStack buildAuctionDisplayItem(Auction auction, Player player,
                                                      AuctionConfig config) {
        // Works on a clone, so the stored auction item is never changed by the amount, enchant or
        // lore edits below.
        ItemStack display = auction.getItem().clone();

        // auction.getQuantity() is the buyable amount.
        // - qty > 1 and within maxStack: set stack BEFORE getting ItemMeta
        // - qty > stackSize: set stack to 1 and add an enchant glow
        int qty = auction.getQuantity();
        // With a max stack of 64, qty 3 shows a stack of 3, qty 100 shows a single item with a
        // glow, and qty 1 keeps the cloned item's own amount.
        if (qty > 1 && qty <= display.getMaxStackSize()) {
            display.setAmount(qty); // 2-stackSize items display their stack count
        } else if (qty > display.getMaxStackSize()) {
            display.setAmount(1);
        }

        ItemMeta meta = display.getItemMeta();
        // Falls back to fresh meta from the item factory when the stack returns none.
        if (meta == null) {
            meta = Bukkit.getItemFactory().getItemMeta(display.getType());
        }

        // Overstacked listing: add enchant glow so it visually stands out
        if (qty > display.getMaxStackSize()) {
            // Unbreaking is only a visual marker on the display copy; HIDE_ENCHANTS keeps it out
            // of the tooltip.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        List<String> lore = new ArrayList<>();
        // Keeps the item's own lore above the listing details.
        if (meta.hasLore()) lore.addAll(meta.getLore());

        lore.add(Messages.get("gui-lore-divider"));
        lore.add(Messages.get("gui-seller-lore", "{seller}", auction.getSellerName()));
        lore.add(Messages.get("gui-price-lore", "{price}", config.formatCurrency(auction.getPrice())));
        // The per-unit line appears only for multi-unit listings and is computed from the precise
        // price rather than the double price.
        if (qty > 1) {
            lore.add(Messages.get("gui-unit-qty-lore", "{unitprice}", config.formatCurrency(MoneyUtil.unitPrice(auction.getPrecisePrice(), qty)), "{qty}", String.valueOf(qty)));
        }

        // Auction vs fixed price
        if (auction.isAuctionType()) {
            // Open auctions show the current bid and the bidder once a bid exists, and otherwise
            // the starting price.
            if (auction.isOpenAuction()) {
                lore.add(Messages.get("auction-tag-open"));
                // A highest bid of 0 or less counts as no bids.
                if (auction.getHighestBid() > 0) {
                    lore.add(Messages.get("auction-current-bid", "{amount}",
                            config.formatCurrency(auction.getHighestBid())));
                    // Resolve bidder name via OfflinePlayer — safe for offline players, no raw UUID ever shown
                    String bidderName = auction.getHighestBidder() != null
                            ? Bukkit.getOfflinePlayer(auction.getHighestBidder()).getName()
                            : "Unknown";
                    // getName can return null for a player the server has never seen, so a second
                    // fallback is needed.
                    lore.add(Messages.get("auction-highest-bidder", "{bidder}",
                            bidderName != null ? bidderName : "Unknown"));
                } else {
                    lore.add(Messages.get("auction-starting-price", "{price}",
                            config.formatCurrency(auction.getPrice())));
                    lore.add(Messages.get("auction-no-bids-yet"));
                }
            } else if (auction.isBlindAuction()) {
                // Blind auctions never show bids here, only the starting price and a hidden-bid
                // note.
                lore.add(Messages.get("auction-tag-blind"));
                lore.add(Messages.get("auction-starting-price", "{price}",
                        config.formatCurrency(auction.getPrice())));
                lore.add(Messages.get("auction-blind-hidden"));
            }
        }

        // Seconds left, taken from millisecond timestamps and truncated by integer division, so
        // 90,500 ms gives 90; the value is negative once expiry has passed.
        long remaining = (auction.getExpiresAt() - System.currentTimeMillis()) / 1000;
        lore.add(Messages.get("gui-expires-lore", "{time}", TimeUtil.formatDuration(remaining)));

        lore.add(Messages.get("gui-lore-divider"));
        // The click hint takes the first matching case: the player's own listing shows cancel,
        // then auctions show bid, then multi-unit listings show partial buy when that is enabled,
        // and otherwise a full buy at the listing price.
        if (auction.getSeller().equals(player.getUniqueId())) {
            lore.add(Messages.get("gui-cancel-lore"));
        } else if (auction.isAuctionType()) {
            lore.add(Messages.get("auction-click-to-bid"));
        } else if (qty > 1 && config.isPartialBuyingEnabled()) {
            lore.add(Messages.get("gui-buy-partial-lore", "{qty}", String.valueOf(qty)));
        } else {
            lore.add(Messages.get("gui-buy-lore", "{price}", config.formatCurrency(auction.getPrice())));
        }
        if (config.isModuleEnabled("price_history")) {
            lore.add(Messages.get("gui-shift-click-history"));
        }
        // Checked on the display clone, whose amount may have been changed above.
        if (ContainerPreviewGui.isPreviewable(display)) {
            lore.add(Messages.get("gui-right-click-preview"));
        } else {
            lore.add(Messages.get("gui-right-click-seller-info"));
        }

        // The meta has to be written back, or none of the lore or glow appears.
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    private static List<Auction> getFilteredAuctions(AuctionHousePlugin plugin, FilterState state) {
        List<Auction> auctions;

        // A non-empty search takes precedence over the category, the category applies only when no
        // search is set, and with neither set all active auctions are used.
        if (state.getSearchQuery() != null && !state.getSearchQuery().isEmpty()) {
            auctions = plugin.getAuctionManager().searchAuctions(state.getSearchQuery());
        } else if (state.getCategory() != null) {
            auctions = plugin.getAuctionManager().getAuctionsByCategory(state.getCategory());
        } else {
            auctions = plugin.getAuctionManager().getActiveAuctions();
        }

        // The extra filters apply only while the filters module is on; saved values are ignored
        // otherwise.
        if (plugin.getAuctionConfig().isModuleEnabled("filters")) {
            // A min or max of zero or less means no bound, and both bounds are inclusive.
            if (state.getMinPrice() > 0) {
                double min = state.getMinPrice();
                auctions = auctions.stream().filter(a -> a.getPrice() >= min).collect(Collectors.toList());
            }
            if (state.getMaxPrice() > 0) {
                double max = state.getMaxPrice();
                auctions = auctions.stream().filter(a -> a.getPrice() <= max).collect(Collectors.toList());
            }
            if (state.getSellerName() != null && !state.getSellerName().isEmpty()) {
                // The match is a case-insensitive substring, so "ore" matches a seller named
                // "OreTrader".
                String seller = state.getSellerName().toLowerCase();
                auctions = auctions.stream()
                        .filter(a -> a.getSellerName().toLowerCase().contains(seller))
                        .collect(Collectors.toList());
            }
        }

        // Sorting runs last, over whatever list survived the filters, using the comparator from
        // the player's sort order.
        Comparator<Auction> comparator = state.getSortOrder().getComparator();
        return auctions.stream().sorted(comparator).collect(Collectors.toList());
    }
}
