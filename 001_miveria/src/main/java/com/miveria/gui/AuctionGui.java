/*
 * Builds the auction house chest menus: a filtered, paged browse view, the viewer's own listings,
 * a collection view and two purchase or bid confirm dialogs. Each open method creates a GuiHolder
 * that records the menu type, page, search, category, filter and target listing id. It then
 * creates the inventory owned by that holder, links the holder back to it, fills the slots and
 * opens it for the player. Listing icons carry the listing's UUID under listingKey and control
 * buttons carry an action string under actionKey. listingId and action read those tags back from a
 * clicked item, so click handling should use this instance's keys through the two accessors.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.model.AuctionListing;
import com.miveria.util.ItemUtil;
import com.miveria.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class AuctionGui {
    /**
     * Five rows of nine slots. It is the page size of the listings view and the most items the
     * collect view shows; the browse view uses a page size derived from rows() instead.
     */
    public static final int LISTING_SLOTS = 45;

    private final AuctionHousePlugin plugin;
    private final NamespacedKey listingKey;
    private final NamespacedKey actionKey;

    public AuctionGui(AuctionHousePlugin plugin) {
        this.plugin = plugin;
        // Keys are namespaced by the plugin, so tags written here are read back only with these
        // same key objects or equal ones.
        this.listingKey = new NamespacedKey(plugin, "listing_id");
        this.actionKey = new NamespacedKey(plugin, "gui_action");
    }

    public NamespacedKey listingKey() {
        return listingKey;
    }

    public NamespacedKey actionKey() {
        return actionKey;
    }

    public void openBrowse(Player player, int page, String search) {
        openBrowse(player, page, search, ItemCategory.ALL, ListingFilter.ALL);
    }

    /**
     * Reopens the browse view with the search, category and filter saved in an earlier holder, so
     * paging keeps the current view settings.
     */
    public void openBrowse(Player player, GuiHolder from, int page) {
        openBrowse(player, page, from.search(), from.category(), from.listingFilter());
    }

    public void openBrowse(Player player, int page, String search,
                           ItemCategory category, ListingFilter listingFilter) {
        // Runs the auction store's expiry pass before reading active listings, so the page is
        // built from the state after that pass.
        plugin.auctions().expireOld();
        // A null category or filter falls back to ALL, matching what GuiHolder does with nulls.
        ItemCategory currentCategory = category == null ? ItemCategory.ALL : category;
        ListingFilter currentFilter = listingFilter == null ? ListingFilter.ALL : listingFilter;
        // A listing is shown only if it passes all three filters; a null or blank search lets
        // every listing through the first one.
        List<AuctionListing> listings = plugin.auctions().activeListings().stream()
                .filter(listing -> search == null || search.isBlank() || ItemUtil.matchesSearch(listing.getItem(), search))
                .filter(currentFilter::matches)
                .filter(listing -> currentCategory.matches(listing.getItem()))
                .toList();
        // rows() is clamped to 3..6, so the inventory has 27 to 54 slots and the top rows minus
        // the footer hold listings.
        int size = rows() * 9;
        GuiHolder holder = new GuiHolder(GuiHolder.Type.BROWSE, page, search, null, currentCategory, currentFilter);
        Inventory inventory = Bukkit.createInventory(holder, size,
                plugin.messages().deserialize(plugin.getConfig().getString("gui.title", "<dark_gray>Auction House")));
        holder.setInventory(inventory);

        // the last row holds the controls
        int perPage = size - 9;
        // Java integer division truncates toward zero, so an empty list gives (0-1)/45 = 0. With
        // 45 slots per page, 45 listings give maxPage 0 and 46 give maxPage 1.
        int maxPage = Math.max(0, (listings.size() - 1) / perPage);
        // Clamps the requested page into 0..maxPage, so a page of -3 shows page 0 and page 9 with
        // maxPage 1 shows page 1.
        int current = Math.min(Math.max(page, 0), maxPage);
        int start = current * perPage;
        // Stops at the end of the list, so a short last page leaves the remaining listing slots
        // empty.
        for (int i = 0; i < perPage && start + i < listings.size(); i++) {
            inventory.setItem(i, listingIcon(listings.get(start + i), player, false));
        }

        // Only empty footer slots get panes; the buttons set next overwrite their own slots, and
        // the footer slots without a button keep a pane.
        fillFooter(inventory, size);
        // Footer offsets are taken from the end: with 54 slots, Previous is 45, My Listings 47,
        // info 48, Collect 49, sort 50, filter 51 and Next 53, leaving 46 and 52 as panes.
        inventory.setItem(size - 9, button(Material.ARROW, "Previous", "prev", NamedTextColor.YELLOW));
        inventory.setItem(size - 7, button(Material.CHEST, "My Listings", "listings", NamedTextColor.AQUA));
        inventory.setItem(size - 6, infoItem(player, listings.size(), current, maxPage, search,
                currentCategory, currentFilter));
        inventory.setItem(size - 5, button(Material.ENDER_CHEST, "Collect Items", "collect", NamedTextColor.GOLD));
        inventory.setItem(size - 4, sortButton(currentCategory));
        inventory.setItem(size - 3, filterButton(currentFilter));
        inventory.setItem(size - 1, button(Material.ARROW, "Next", "next", NamedTextColor.YELLOW));

        player.openInventory(inventory);
    }

    /**
     * Always 54 slots and no search, category or filter. Icons are built with ownMenu set, so
     * every one shows the shift-click cancel hint.
     */
    public void openListings(Player player, int page) {
        List<AuctionListing> listings = plugin.auctions().listingsBySeller(player.getUniqueId());
        GuiHolder holder = new GuiHolder(GuiHolder.Type.LISTINGS, page, null, null);
        Inventory inventory = Bukkit.createInventory(holder, 54,
                Component.text("Your Listings", NamedTextColor.DARK_GRAY));
        holder.setInventory(inventory);

        // Same paging arithmetic as the browse view, with a fixed page size of 45.
        int maxPage = Math.max(0, (listings.size() - 1) / LISTING_SLOTS);
        int current = Math.min(Math.max(page, 0), maxPage);
        int start = current * LISTING_SLOTS;
        for (int i = 0; i < LISTING_SLOTS && start + i < listings.size(); i++) {
            inventory.setItem(i, listingIcon(listings.get(start + i), player, true));
        }

        fillFooter(inventory, 54);
        // Here Back sits in the middle slot 49, unlike the collect view, where 49 is Take All and
        // Back is 53.
        inventory.setItem(45, button(Material.ARROW, "Previous", "prev", NamedTextColor.YELLOW));
        inventory.setItem(49, button(Material.BARRIER, "Back", "back", NamedTextColor.RED));
        inventory.setItem(53, button(Material.ARROW, "Next", "next", NamedTextColor.YELLOW));
        player.openInventory(inventory);
    }

    /**
     * Shows at most the first 45 stored items. The holder has page 0 and no listing id, because
     * this view neither pages nor targets a listing.
     */
    public void openCollect(Player player) {
        List<ItemStack> items = plugin.collections().peek(player.getUniqueId());
        GuiHolder holder = new GuiHolder(GuiHolder.Type.COLLECT, 0, null, null);
        Inventory inventory = Bukkit.createInventory(holder, 54,
                Component.text("Collect Items", NamedTextColor.DARK_GRAY));
        holder.setInventory(inventory);

        for (int i = 0; i < Math.min(items.size(), LISTING_SLOTS); i++) {
            // Places clones, so editing the stacks in the open inventory does not change the stack
            // objects in the list from collections().
            inventory.setItem(i, items.get(i).clone());
        }
        fillFooter(inventory, 54);
        inventory.setItem(49, button(Material.HOPPER, "Take All", "take-all", NamedTextColor.GREEN));
        inventory.setItem(53, button(Material.BARRIER, "Back", "back", NamedTextColor.RED));
        player.openInventory(inventory);
    }

    /**
     * The holder carries the listing's id, so a later click on Confirm can find out which listing
     * the dialog is for.
     */
    public void openConfirm(Player player, AuctionListing listing) {
        GuiHolder holder = new GuiHolder(GuiHolder.Type.CONFIRM, 0, null, listing.getId());
        Inventory inventory = Bukkit.createInventory(holder, 27,
                Component.text("Confirm Purchase", NamedTextColor.DARK_GRAY));
        holder.setInventory(inventory);

        // All 27 slots are filled with panes first; the button and icon slots are then
        // overwritten.
        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, pane());
        }
        inventory.setItem(11, button(Material.LIME_CONCRETE, "Confirm", "confirm", NamedTextColor.GREEN));
        inventory.setItem(13, listingIcon(listing, player, false));
        inventory.setItem(15, button(Material.RED_CONCRETE, "Cancel", "cancel", NamedTextColor.RED));

        player.openInventory(inventory);
    }

    /**
     * The button label states the next bid amount as computed when the dialog opens. It is not
     * recomputed if another bid arrives while the dialog is open.
     */
    public void openBidConfirm(Player player, AuctionListing listing) {
        GuiHolder holder = new GuiHolder(GuiHolder.Type.BID_CONFIRM, 0, null, listing.getId());
        Inventory inventory = Bukkit.createInventory(holder, 27,
                Component.text("Confirm Bid", NamedTextColor.DARK_GRAY));
        holder.setInventory(inventory);

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, pane());
        }
        inventory.setItem(11, button(Material.LIME_CONCRETE,
                "Place Bid " + plugin.economy().format(plugin.auctions().nextBidAmount(listing)),
                "confirm", NamedTextColor.GREEN));
        inventory.setItem(13, listingIcon(listing, player, false));
        inventory.setItem(15, button(Material.RED_CONCRETE, "Cancel", "cancel", NamedTextColor.RED));
        player.openInventory(inventory);
    }

    /**
     * Returns null for a null item, an item without meta, an item without the tag, or a tag that
     * is not a valid UUID string, so callers get null rather than an exception.
     */
    public UUID listingId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        String raw = item.getItemMeta().getPersistentDataContainer().get(listingKey, PersistentDataType.STRING);
        if (raw == null) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Returns the raw action string, or null when the item has no meta or no tag. Panes and
     * listing icons carry no action tag.
     */
    public String action(ItemStack item) {
        return item == null || !item.hasItemMeta() ? null :
                item.getItemMeta().getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
    }

    /**
     * Clamps the configured row count into 3..6: a value of 2 gives 3, 8 gives 6, and a missing
     * key gives the default 6.
     */
    private int rows() {
        int rows = plugin.getConfig().getInt("gui.rows", 6);
        return Math.min(6, Math.max(3, rows));
    }

    /**
     * Works on a clone, so the listing's stored item is not changed. An item whose meta is null
     * comes back untagged, and listingId on it returns null.
     */
    private ItemStack listingIcon(AuctionListing listing, Player viewer, boolean ownMenu) {
        ItemStack icon = listing.getItem().clone();
        ItemMeta meta = icon.getItemMeta();
        if (meta == null) {
            return icon;
        }
        // Copies any existing lore into a mutable list so the auction lines are appended after it.
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        lore.add(Component.empty());
        lore.add(Component.text("Type: ", NamedTextColor.GRAY)
                .append(Component.text(listing.isBid() ? "Bid" : "Buy Now",
                        listing.isBid() ? NamedTextColor.AQUA : NamedTextColor.GREEN))
                .decoration(TextDecoration.ITALIC, false));
        // Bid listings show current and next bid, plus the high bidder once there is one; buy-now
        // listings show a single fixed price.
        if (listing.isBid()) {
            lore.add(Component.text("Current bid: ", NamedTextColor.GRAY)
                    .append(Component.text(plugin.economy().format(listing.getDisplayPrice()), NamedTextColor.GOLD))
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Next bid: ", NamedTextColor.GRAY)
                    .append(Component.text(plugin.economy().format(plugin.auctions().nextBidAmount(listing)),
                            NamedTextColor.YELLOW))
                    .decoration(TextDecoration.ITALIC, false));
            if (listing.hasBidder()) {
                lore.add(Component.text("High bidder: ", NamedTextColor.GRAY)
                        .append(Component.text(listing.getBidderName() == null ? "Unknown" : listing.getBidderName(),
                                NamedTextColor.AQUA))
                        .decoration(TextDecoration.ITALIC, false));
            }
        } else {
            lore.add(Component.text("Price: ", NamedTextColor.GRAY)
                    .append(Component.text(plugin.economy().format(listing.getPrice()), NamedTextColor.GOLD))
                    .decoration(TextDecoration.ITALIC, false));
        }
        lore.add(Component.text("Seller: ", NamedTextColor.GRAY)
                .append(Component.text(listing.getSellerName(), NamedTextColor.AQUA))
                .decoration(TextDecoration.ITALIC, false));
        // The remaining time is computed from the clock when the icon is built and is not updated
        // while the menu stays open.
        lore.add(Component.text("Time left: ", NamedTextColor.GRAY)
                .append(Component.text(TimeUtil.remaining(listing.getExpiresAt(), System.currentTimeMillis()),
                        NamedTextColor.YELLOW))
                .decoration(TextDecoration.ITALIC, false));
        // Amount is listed only for stacks of more than one item.
        if (listing.getItem().getAmount() > 1) {
            lore.add(Component.text("Amount: ", NamedTextColor.GRAY)
                    .append(Component.text("x" + listing.getItem().getAmount(), NamedTextColor.WHITE))
                    .decoration(TextDecoration.ITALIC, false));
        }
        lore.add(Component.empty());
        // Buy or bid hints appear only when the viewer is not the seller and the menu is not the
        // own-listings view. A seller browsing their own listing therefore sees the cancel hint.
        if (!listing.getSellerId().equals(viewer.getUniqueId()) && !ownMenu) {
            if (listing.isBid()) {
                lore.add(Component.text("Click to bid", NamedTextColor.AQUA)
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                lore.add(Component.text("Click to buy", NamedTextColor.GREEN)
                        .decoration(TextDecoration.ITALIC, false));
            }
        } else {
            lore.add(Component.text("Shift-click to cancel", NamedTextColor.RED)
                    .decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(lore);
        // This tag is what listingId reads back when the icon is clicked.
        meta.getPersistentDataContainer().set(listingKey, PersistentDataType.STRING, listing.getId().toString());
        icon.setItemMeta(meta);
        return icon;
    }

    /**
     * Builds the untagged info item for the browse footer. The page is shown from 1: current 0
     * with maxPage 2 reads "1/3".
     */
    private ItemStack infoItem(Player player, int total, int page, int maxPage, String search,
                               ItemCategory category, ListingFilter listingFilter) {
        ItemStack item = new ItemStack(Material.GOLD_INGOT);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Auction Info", NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Balance: ", NamedTextColor.GRAY)
                .append(Component.text(plugin.economy().format(plugin.economy().getBalance(player)), NamedTextColor.YELLOW))
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("Listings: ", NamedTextColor.GRAY)
                .append(Component.text(String.valueOf(total), NamedTextColor.WHITE))
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("Page: ", NamedTextColor.GRAY)
                .append(Component.text((page + 1) + "/" + (maxPage + 1), NamedTextColor.WHITE))
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("Sort: ", NamedTextColor.GRAY)
                .append(Component.text(category.displayName(), NamedTextColor.AQUA))
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("Filter: ", NamedTextColor.GRAY)
                .append(Component.text(listingFilter.displayName(), NamedTextColor.AQUA))
                .decoration(TextDecoration.ITALIC, false));
        // The search line appears only for a non-blank search, the same rule the browse filter
        // uses.
        if (search != null && !search.isBlank()) {
            lore.add(Component.text("Search: ", NamedTextColor.GRAY)
                    .append(Component.text(search, NamedTextColor.AQUA))
                    .decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Lists every category and marks the current one with an arrow; clicks are recognised through
     * the "sort" action tag.
     */
    private ItemStack sortButton(ItemCategory current) {
        ItemStack item = new ItemStack(Material.HOPPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Sort: " + current.displayName(), NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Click to cycle category", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("Shift-click for previous", NamedTextColor.DARK_GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());
        for (ItemCategory category : ItemCategory.values()) {
            boolean selected = category == current;
            lore.add(Component.text((selected ? "▶ " : "  ") + category.displayName(),
                            selected ? NamedTextColor.YELLOW : NamedTextColor.DARK_GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(lore);
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "sort");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Same layout as the sort button, listing every filter value under the "filter" action tag.
     */
    private ItemStack filterButton(ListingFilter current) {
        ItemStack item = new ItemStack(Material.DROPPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Filter: " + current.displayName(), NamedTextColor.BLUE)
                .decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Click to cycle All / Buy / Bid", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("Shift-click for previous", NamedTextColor.DARK_GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());
        for (ListingFilter filter : ListingFilter.values()) {
            boolean selected = filter == current;
            lore.add(Component.text((selected ? "▶ " : "  ") + filter.displayName(),
                            selected ? NamedTextColor.YELLOW : NamedTextColor.DARK_GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(lore);
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "filter");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Creates a non-italic named item tagged with the given action, which action() returns when it
     * is clicked.
     */
    private ItemStack button(Material material, String name, String action, NamedTextColor color) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, color).decoration(TextDecoration.ITALIC, false));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fills only empty slots of the last row, from size-9 up to size-1, so items already placed
     * there are kept.
     */
    private void fillFooter(Inventory inventory, int size) {
        for (int slot = size - 9; slot < size; slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, pane());
            }
        }
    }

    /**
     * Filler with an empty name and no tags, so listingId and action both return null for it.
     */
    private ItemStack pane() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.empty());
        item.setItemMeta(meta);
        return item;
    }
}
