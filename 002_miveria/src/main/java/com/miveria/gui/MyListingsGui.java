/*
 * Shows the viewing player's own auctions one page at a time in the "my-listings" GUI. The page
 * index is zero-based and picks a slice of the player's auction list. The configured listing slots
 * are filled with copies of each item, with quantity, price, remaining time and a cancel hint
 * added to the lore. Page navigation and back buttons are added before the inventory is opened.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.Auction;
import com.miveria.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MyListingsGui {

    private MyListingsGui() {}

    public static void open(Player player, AuctionHousePlugin plugin, int page) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig gc = plugin.getGuiConfigManager().get("my-listings");

        int[] listingSlots = gc.getListingSlots();
        // With no configured listing slots the page size falls back to 45, which keeps the paging
        // arithmetic from dividing by zero.
        int pageSize = listingSlots.length > 0 ? listingSlots.length : 45;

        List<Auction> auctions = plugin.getAuctionManager().getPlayerAuctions(player.getUniqueId());

        MyListingsGuiHolder holder = new MyListingsGuiHolder(page);
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle());
        holder.setInventory(inv);

        gc.fillEmpty(inv);

        // Example: with 28 listing slots and page 1, start is 28 and end is min(56, total), so a
        // player with 30 auctions sees entries 28 and 29.
        int start = page * pageSize;
        int end = Math.min(start + pageSize, auctions.size());

        for (int i = start; i < end; i++) {
            Auction auction = auctions.get(i);
            // Cloning keeps the amount and lore changes below off the auction's stored item.
            ItemStack display = auction.getItem().clone();
            int qty = auction.getQuantity();
            if (qty > 1) {
                // A quantity that fits in one stack is shown as the stack amount; larger
                // quantities show a single item and rely on the quantity lore line instead.
                if (qty <= display.getMaxStackSize()) {
                    display.setAmount(qty);
                } else {
                    display.setAmount(1);
                }
            }
            ItemMeta meta = display.getItemMeta();
            // Fallback meta from the item factory keeps the lore code below from failing on items
            // that return no meta.
            if (meta == null) meta = Bukkit.getItemFactory().getItemMeta(display.getType());
            List<String> lore = new ArrayList<>();
            if (meta.hasLore()) {
                lore.addAll(meta.getLore());
            }
            lore.add("");
            if (qty > 1) {
                lore.add(Messages.get("gui-quantity-lore", "{qty}", String.valueOf(qty)));
            }
            lore.add(Messages.get("gui-price-lore", "{price}", config.formatCurrency(auction.getPrice())));
            // Remaining time in seconds; an auction that has already expired yields a negative
            // value.
            long remaining = (auction.getExpiresAt() - System.currentTimeMillis()) / 1000;
            lore.add(Messages.get("gui-expires-lore", "{time}", TimeUtil.formatDuration(remaining)));
            lore.add("");
            lore.add(Messages.get("gui-cancel-lore"));
            meta.setLore(lore);
            display.setItemMeta(meta);
            int idx = i - start;
            if (idx < listingSlots.length) {
                inv.setItem(listingSlots[idx], display);
            }
        }

        // There is always at least one page, even with no auctions; 30 auctions over 28 slots
        // gives 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) auctions.size() / pageSize));
        Map<String, String> pagePlaceholders = Map.of(
                "%page%", String.valueOf(page + 1),
                "%max_page%", String.valueOf(totalPages),
                "%total_listings%", String.valueOf(auctions.size())
        );

        if (page > 0) {
            int prevSlot = gc.getItemSlot("prev-page");
            if (prevSlot >= 0) inv.setItem(prevSlot, gc.getItem("prev-page"));
        }
        int pageInfoSlot = gc.getItemSlot("page-info");
        if (pageInfoSlot >= 0) inv.setItem(pageInfoSlot, gc.getItem("page-info", pagePlaceholders));

        int backSlot = gc.getItemSlot("back");
        if (backSlot >= 0) inv.setItem(backSlot, gc.getItem("back"));

        // The next button appears only when listings remain past the end of this page.
        if (end < auctions.size()) {
            int nextSlot = gc.getItemSlot("next-page");
            if (nextSlot >= 0) inv.setItem(nextSlot, gc.getItem("next-page"));
        }

        gc.fillNavBar(inv);
        player.openInventory(inv);
    }
}
