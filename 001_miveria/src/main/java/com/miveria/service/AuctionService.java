/*
 * Runs the player-facing auction actions: listing the held item, buying, bidding, cancelling,
 * collecting returned items and handling clicks on display listings. Each action checks
 * permission, listing state and money in a fixed order, and the first failure sends a configured
 * message key and returns. Otherwise it moves money and items through the plugin's economy,
 * auction store and collection store. Listing, buying, cancelling and bidding share one monitor,
 * so those four never interleave within this service; collecting and the display entry points take
 * no lock themselves. A successful change ends with a refresh of every display.
 */
package com.miveria.service;

import com.miveria.AuctionHousePlugin;
import com.miveria.model.AuctionListing;
import com.miveria.model.AuctionMode;
import com.miveria.util.ItemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class AuctionService {
    private final AuctionHousePlugin plugin;
    /**
     * Monitor for the four mutating actions, so one action's checks and its money and item moves
     * finish before another of them starts.
     */
    private final Object lock = new Object();

    public AuctionService(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    public boolean sellHeldItem(Player player, double price, AuctionMode mode) {
        synchronized (lock) { return sellHeldItemLocked(player, price, mode); }
    }

    /**
     * All checks run before the item leaves the hand, so a refusal leaves the player's inventory
     * and balance unchanged.
     */
    private boolean sellHeldItemLocked(Player player, double price, AuctionMode mode) {
        if (!player.hasPermission("auctionhouse.sell")) { plugin.messages().send(player, "no-permission"); return false; }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (ItemUtil.isEmpty(hand)) { plugin.messages().send(player, "nothing-in-hand"); return false; }
        if (plugin.auctions().isBlacklisted(hand)) { plugin.messages().send(player, "item-blacklisted"); return false; }

        String err = plugin.auctions().validatePrice(price);
        // The message key comes from validatePrice, and the message always gets both configured
        // bounds so either text can fill min or max.
        if (err != null) { plugin.messages().send(player, err, Map.of("min", plugin.economy().format(plugin.getConfig().getDouble("listings.min-price")), "max", plugin.economy().format(plugin.getConfig().getDouble("listings.max-price")))); return false; }

        if (!plugin.auctions().canList(player)) { plugin.messages().send(player, "max-listings", Map.of("max", String.valueOf(plugin.getConfig().getInt("listings.max-per-player")))); return false; }

        double fee = plugin.auctions().listingFee(price);
        if (fee > 0 && !plugin.economy().has(player, fee)) { plugin.messages().send(player, "not-enough-money"); return false; }

        // Clone first because setting the main hand to null empties the slot, and the listing
        // needs its own copy of the stack.
        ItemStack listed = hand.clone();
        player.getInventory().setItemInMainHand(null);
        if (fee > 0) { plugin.economy().withdraw(player, fee); plugin.messages().send(player, "listing-fee-charged", Map.of("fee", plugin.economy().format(fee))); }

        AuctionListing listing = plugin.auctions().create(player, listed, price, mode);
        // Bid listings use a separate message key; the price shown is the seller's given price.
        plugin.messages().send(player, mode == AuctionMode.BID ? "listed-bid" : "listed", Map.of("item", formatItem(listing.getItem()), "price", plugin.economy().format(price)));
        plugin.displays().refreshAll();
        return true;
    }

    public boolean buy(Player player, UUID listingId) {
        synchronized (lock) { return buyLocked(player, listingId); }
    }

    private boolean buyLocked(Player player, UUID listingId) {
        if (!player.hasPermission("auctionhouse.buy")) { plugin.messages().send(player, "no-permission"); return false; }
        plugin.auctions().expireOld();
        AuctionListing listing = plugin.auctions().get(listingId);
        // expireOld runs first, but the listing is still tested against the current time; the
        // display refresh drops the stale entry the player may have clicked.
        if (listing == null || listing.isExpired(System.currentTimeMillis())) { plugin.messages().send(player, "listing-gone"); plugin.displays().refreshAll(); return false; }
        if (listing.isBid()) { plugin.messages().send(player, "use-bid"); return false; }
        if (listing.getSellerId().equals(player.getUniqueId())) { plugin.messages().send(player, "own-listing"); return false; }
        if (!plugin.economy().has(player, listing.getPrice())) { plugin.messages().send(player, "not-enough-money"); return false; }
        // Space is checked before any money moves, so a full inventory costs the buyer nothing.
        if (!hasSpace(player, listing.getItem())) { plugin.messages().send(player, "inventory-full"); return false; }
        // has() already passed, but the result of withdraw is still checked, and a failure stops
        // the sale before anything changes.
        if (!plugin.economy().withdraw(player, listing.getPrice())) { plugin.messages().send(player, "not-enough-money"); return false; }

        // The listing leaves the store before the seller is paid and the buyer gets a copy of the
        // item.
        plugin.auctions().remove(listing.getId());
        plugin.economy().pay(listing.getSellerId(), listing.getPrice());
        player.getInventory().addItem(listing.getItem().clone());
        plugin.messages().send(player, "bought", Map.of("item", formatItem(listing.getItem()), "price", plugin.economy().format(listing.getPrice())));
        Player seller = plugin.getServer().getPlayer(listing.getSellerId());
        // The seller is paid whether or not they are online; only the notice depends on being
        // online.
        if (seller != null) plugin.messages().send(seller, "sold-notify", Map.of("buyer", player.getName(), "item", formatItem(listing.getItem()), "price", plugin.economy().format(listing.getPrice())));
        plugin.displays().refreshAll();
        return true;
    }

    public boolean cancel(Player player, UUID listingId) {
        synchronized (lock) { return cancelLocked(player, listingId); }
    }

    private boolean cancelLocked(Player player, UUID listingId) {
        AuctionListing listing = plugin.auctions().get(listingId);
        if (listing == null) { plugin.messages().send(player, "listing-gone"); return false; }
        boolean own = listing.getSellerId().equals(player.getUniqueId());
        // Only the seller or a holder of auctionhouse.admin may cancel.
        if (!own && !player.hasPermission("auctionhouse.admin")) { plugin.messages().send(player, "no-permission"); return false; }
        plugin.auctions().remove(listing.getId());
        // A standing bid was withdrawn from the bidder when it was placed, so it is paid back
        // here.
        if (listing.hasBidder()) {
            plugin.economy().pay(listing.getBidderId(), listing.getCurrentBid());
            Player bidder = plugin.getServer().getPlayer(listing.getBidderId());
            if (bidder != null) plugin.messages().send(bidder, "bid-refunded", Map.of("item", formatItem(listing.getItem()), "price", plugin.economy().format(listing.getCurrentBid())));
        }
        // The item goes to the seller's collection, not to whoever cancelled, even when an admin
        // cancels another player's listing.
        plugin.collections().add(listing.getSellerId(), listing.getItem());
        plugin.messages().send(player, "cancelled");
        plugin.displays().refreshAll();
        return true;
    }

    /**
     * Runs without the lock and tries each stored stack in order; addItem returns the part of a
     * stack that did not fit.
     */
    public int collect(Player player) {
        List<ItemStack> items = plugin.collections().peek(player.getUniqueId());
        if (items.isEmpty()) { plugin.messages().send(player, "collect-empty"); return 0; }
        List<ItemStack> leftover = new ArrayList<>();
        int collected = 0;
        for (ItemStack item : items) {
            HashMap<Integer, ItemStack> extra = player.getInventory().addItem(item);
            // A stack of 64 where only 40 fit is not counted and its 24 leftovers are kept; only a
            // stack that fits fully raises the count.
            if (extra.isEmpty()) collected++; else leftover.addAll(extra.values());
        }
        // The stored list is replaced by the leftovers even when nothing fitted, so nothing is
        // lost or duplicated.
        plugin.collections().set(player.getUniqueId(), leftover);
        if (collected == 0) { plugin.messages().send(player, "inventory-full"); return 0; }
        plugin.messages().send(player, "collected", Map.of("count", String.valueOf(collected)));
        return collected;
    }

    public void tryInteractDisplay(Player player, AuctionListing listing, AuctionMode displayMode) {
        // A listing whose mode no longer matches the display it was clicked on is treated as gone
        // and the displays are redrawn.
        if (listing.getMode() != displayMode) { plugin.messages().send(player, "listing-gone"); plugin.displays().refreshAll(); return; }
        if (displayMode == AuctionMode.BID) {
            plugin.gui().openBidConfirm(player, listing);
        } else if (plugin.getConfig().getBoolean("listings.confirm-purchases", true)) {
            plugin.gui().openConfirm(player, listing);
        } else {
            buy(player, listing.getId());
        }
    }

    public boolean placeBid(Player player, UUID listingId) {
        synchronized (lock) { return placeBidLocked(player, listingId); }
    }

    private boolean placeBidLocked(Player player, UUID listingId) {
        if (!player.hasPermission("auctionhouse.bid")) { plugin.messages().send(player, "no-permission"); return false; }
        plugin.auctions().expireOld();
        AuctionListing listing = plugin.auctions().get(listingId);
        if (listing == null || listing.isExpired(System.currentTimeMillis()) || !listing.isBid()) { plugin.messages().send(player, "listing-gone"); plugin.displays().refreshAll(); return false; }
        if (listing.getSellerId().equals(player.getUniqueId())) { plugin.messages().send(player, "own-listing"); return false; }
        // The current high bidder cannot outbid themselves; equals is called on the player's id
        // because the bidder id is null before any bid.
        if (player.getUniqueId().equals(listing.getBidderId())) { plugin.messages().send(player, "already-high-bid"); return false; }

        double amount = plugin.auctions().nextBidAmount(listing);
        if (!plugin.economy().has(player, amount)) { plugin.messages().send(player, "not-enough-money"); return false; }
        // The new bid is taken before the old one is refunded, so a failed withdrawal leaves the
        // previous bid in place.
        if (!plugin.economy().withdraw(player, amount)) { plugin.messages().send(player, "not-enough-money"); return false; }

        // Refund the previous bidder (if any).
        UUID previousBidder = listing.getBidderId();
        // The old amount is read before setBid overwrites it; the outbid notice shows the new
        // amount that beat it.
        double previousAmount = listing.getCurrentBid();
        if (previousBidder != null) {
            plugin.economy().pay(previousBidder, previousAmount);
            Player previous = plugin.getServer().getPlayer(previousBidder);
            if (previous != null) plugin.messages().send(previous, "outbid", Map.of("item", formatItem(listing.getItem()), "price", plugin.economy().format(amount)));
        }

        listing.setBid(amount, player.getUniqueId(), player.getName());
        // The bid is set and the end time possibly extended before saving, so the saved listing
        // holds both changes.
        plugin.auctions().extendIfSniped(listing);
        plugin.auctions().saveListing(listing);

        plugin.messages().send(player, "bid-placed", Map.of("item", formatItem(listing.getItem()), "price", plugin.economy().format(amount)));
        Player seller = plugin.getServer().getPlayer(listing.getSellerId());
        if (seller != null) plugin.messages().send(seller, "bid-received", Map.of("buyer", player.getName(), "item", formatItem(listing.getItem()), "price", plugin.economy().format(amount)));
        plugin.displays().refreshAll();
        return true;
    }

    public void tryBuyFromDisplay(Player player, UUID listingId) {
        AuctionListing listing = plugin.auctions().get(listingId);
        if (listing == null || listing.isExpired(System.currentTimeMillis())) { plugin.messages().send(player, "listing-gone"); plugin.displays().refreshAll(); return; }
        // The listing's own mode is passed, so the mode-mismatch branch in tryInteractDisplay
        // cannot fire from here; buy takes the lock if it is reached.
        tryInteractDisplay(player, listing, listing.getMode());
    }

    /**
     * Estimates room over storage slots only: an empty slot adds the item's max stack, a similar
     * stack adds its unused room. Example: 20 items, max 64, first slot holds 50 similar, leaves
     * 20-14=6; an empty slot then takes it below zero and returns true.
     */
    private boolean hasSpace(Player player, ItemStack item) {
        int remaining = item.getAmount();
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) remaining -= item.getMaxStackSize();
            else if (slot.isSimilar(item)) remaining -= (slot.getMaxStackSize() - slot.getAmount());
            if (remaining <= 0) return true;
        }
        return false;
    }

    /**
     * A count above one is appended, so a stack of 3 shows as the display name followed by x3.
     */
    private String formatItem(ItemStack item) {
        String name = ItemUtil.displayName(item);
        return item.getAmount() > 1 ? name + " x" + item.getAmount() : name;
    }
}
