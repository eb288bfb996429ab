/*
 * Implements every ProFeatures hook with inert defaults and keeps no state, so its methods can be
 * called in any order. The void hooks do nothing. The boolean hooks return false, except the
 * sale-limit check, which returns true. Lookups return null.
 */
package com.miveria;

import com.miveria.config.AuctionConfig;
import com.miveria.model.Auction;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * No-op implementation: every hook returns inert defaults.
 */
public final class ProFeaturesImpl implements ProFeatures {

    @Override
    public void initManagers(AuctionHousePlugin plugin) {
        // no-op
    }

    @Override
    public void shutdownManagers() {
        // no-op
    }

    @Override
    public boolean handleCommand(Player player, String sub, String[] args, AuctionHousePlugin plugin) {
        // Returning false reports that no extra subcommand was handled here.
        return false;
    }

    @Override
    public boolean isProGui(InventoryHolder holder) {
        return false;
    }

    @Override
    public boolean handleGuiClick(Player player, InventoryHolder holder, InventoryClickEvent event, AuctionHousePlugin plugin, ItemStack blacklistCursor) {
        return false;
    }

    @Override
    public ItemStack captureBlacklistCursor(InventoryHolder holder, ItemStack cursor) {
        // A null cursor is what gets captured for any holder, so nothing is carried into
        // handleGuiClick's blacklistCursor from here.
        return null;
    }

    @Override
    public void addNavButtons(Inventory inv, AuctionConfig config, AuctionHousePlugin plugin) {
        // no-op
    }

    @Override
    public boolean handleAuctionItemClick(Player player, Auction auction, ClickType click, int page, AuctionHousePlugin plugin) {
        return false;
    }

    @Override
    public List<String> getTabCompletions(String sub, String[] args, AuctionHousePlugin plugin) {
        // AuctionTabCompleter checks this result for null before adding it, so returning null adds
        // no suggestions at any argument position.
        return null;
    }

    @Override
    public void registerListeners(AuctionHousePlugin plugin) {
        // no-op
    }

    @Override
    public boolean openSellGui(Player player, AuctionHousePlugin plugin, ItemStack item, BigDecimal price, int amount) {
        // Returns false whatever item, price or amount is passed, without opening any inventory.
        return false;
    }

    @Override
    public int getBstatsPluginId() {
        return 0; // bStats plugin ID
    }

    @Override
    public boolean checkSaleLimit(Player seller, Material itemType, AuctionHousePlugin plugin) {
        // Lets every seller list any material, because the player and type are ignored.
        return true; // no limits
    }

    @Override
    public void refundBidsOnCancel(Auction auction, AuctionHousePlugin plugin) {
        // no-op
    }

    @Override
    public void resolveAuctionListing(Auction auction, AuctionHousePlugin plugin) {
        // no-op
    }

    @Override
    public void onReload(AuctionHousePlugin plugin) {
        // no-op
    }

    @Override
    public void notifyPlayerOnJoin(Player player, AuctionHousePlugin plugin) {
        // no-op
    }
}
