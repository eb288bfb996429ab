/*
 * Builds and opens the auction house filter menu for one player, showing the filters currently
 * stored for that player. It reads the player's FilterState from the plugin's filter manager and
 * turns each filter value into a display string. Those strings are passed to the GuiConfig item
 * lookups both as %placeholder% values and as the default name text for the category, price range,
 * sort, seller and search buttons. Apply, reset and back buttons complete the layout, and the
 * finished inventory is opened right away on the calling thread.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.AuctionCategory;
import com.miveria.util.ItemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Filter menu GUI for the auction house.
 * Uses GuiConfig for title, items, and layout.
 */
public class FilterGui {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private FilterGui() {}

    public static void open(Player player, AuctionHousePlugin plugin) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig gc = plugin.getGuiConfigManager().get("filter-menu");

        FilterState state = plugin.getFilterManager().getFilter(player.getUniqueId());

        FilterGuiHolder holder = new FilterGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle());
        // The holder is created before the inventory and given it afterwards, so the holder can
        // return this inventory from getInventory.
        holder.setInventory(inv);

        // Filler goes in first, so the buttons placed below take its place in their slots.
        gc.fillEmpty(inv);

        // Build display strings
        String none = "None";
        AuctionCategory cat = state.getCategory();
        String catName = cat != null ? config.getCategoryDisplayName(cat) : "All";
        // A price of zero or less counts as unset and shows as "Any", for example a min of 0 and a
        // max of 500 shows as "Any" to the formatted 500.
        String minDisplay = state.getMinPrice() > 0 ? config.formatCurrency(state.getMinPrice()) : "Any";
        String maxDisplay = state.getMaxPrice() > 0 ? config.formatCurrency(state.getMaxPrice()) : "Any";
        String sortDisplay = state.getSortOrder().getDisplayName();
        String sellerDisplay = state.getSellerName() != null ? state.getSellerName() : none;
        String searchDisplay = state.getSearchQuery() != null ? state.getSearchQuery() : none;

        Map<String, String> ph = new HashMap<>();
        ph.put("%category%", catName);
        ph.put("%min%", minDisplay);
        ph.put("%max%", maxDisplay);
        ph.put("%sort%", sortDisplay);
        ph.put("%seller%", sellerDisplay);
        ph.put("%search%", searchDisplay);

        // Category item — use AuctionCategory icon if no config override
        Material catMat = null;
        if (cat != null) {
            Material cfgIcon = config.getCategoryIcon(cat.name());
            // A configured icon of CHEST is treated as no override, so the category's own icon is
            // used instead. With no category selected, catMat stays null.
            catMat = (cfgIcon != Material.CHEST) ? cfgIcon : cat.getIcon();
        }
        place(inv, gc.getItemSlot("category"),
                gc.getItem("category", ph, catMat,
                        Messages.get("gui-filter-category", "{value}", catName),
                        List.of(Messages.get("gui-filter-category-lore")),
                        cat != null));

        // Either bound alone being positive is enough for the price button's final argument to be
        // true.
        boolean hasPriceFilter = state.getMinPrice() > 0 || state.getMaxPrice() > 0;
        place(inv, gc.getItemSlot("price-range"),
                gc.getItem("price-range", ph, null,
                        Messages.get("gui-filter-price-range", "{min}", minDisplay, "{max}", maxDisplay),
                        List.of(Messages.get("gui-filter-price-range-lore")),
                        hasPriceFilter));

        place(inv, gc.getItemSlot("sort"),
                gc.getItem("sort", ph, null,
                        Messages.get("gui-filter-sort", "{value}", sortDisplay),
                        List.of(Messages.get("gui-filter-sort-lore")),
                        false));

        place(inv, gc.getItemSlot("seller"),
                gc.getItem("seller", ph, null,
                        Messages.get("gui-filter-seller", "{value}", sellerDisplay),
                        List.of(Messages.get("gui-filter-seller-lore")),
                        state.getSellerName() != null));

        place(inv, gc.getItemSlot("search"),
                gc.getItem("search", ph, null,
                        Messages.get("gui-filter-search-name", "{value}", searchDisplay),
                        List.of(Messages.get("gui-filter-search-lore")),
                        state.getSearchQuery() != null));

        // Apply button — add an active-filter indicator line if filters are active
        ItemStack apply = gc.getItem("apply", ph, null,
                Messages.get("gui-filter-apply"),
                List.of(Messages.get("gui-filter-apply-lore")),
                null);
        // getItem may return null, and the indicator lines are added only when the state reports
        // active filters.
        if (apply != null && state.hasFilters()) {
            ItemUtil.editMeta(apply, meta -> {
                // Existing lore is copied into a new list so the blank line and the indicator can
                // be appended to it.
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add(Messages.get("gui-filter-active-indicator"));
                meta.setLore(lore);
            });
        }
        place(inv, gc.getItemSlot("apply"), apply);

        // Reset + back
        place(inv, gc.getItemSlot("reset"), gc.getItem("reset", ph));
        place(inv, gc.getItemSlot("back"), gc.getItem("back", ph));

        player.openInventory(inv);
    }

    /**
     * A negative slot or a null item leaves that slot with its filler.
     */
    private static void place(Inventory inv, int slot, ItemStack item) {
        if (slot >= 0 && item != null) inv.setItem(slot, item);
    }
}
