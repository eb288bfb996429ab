/*
 * Declares the hooks through which the plugin hands its Pro behaviour to an implementation loaded
 * by class name through a no-argument constructor; if that load fails, the plugin disables itself.
 * The plugin calls initManagers after core setup, registerListeners after that, and
 * shutdownManagers on disable.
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

public interface ProFeatures {
    /**
     * Runs once storage, economy and core managers exist; an implementation in this package fills
     * the plugin's package-private manager setters, whose getters return null until then.
     */
    void initManagers(AuctionHousePlugin plugin);
    /**
     * Called from onDisable after the expiration task stops and before storage shuts down.
     */
    void shutdownManagers();
    boolean handleCommand(Player player, String sub, String[] args, AuctionHousePlugin plugin);
    boolean isProGui(InventoryHolder holder);
    boolean handleGuiClick(Player player, InventoryHolder holder, InventoryClickEvent event, AuctionHousePlugin plugin, ItemStack cursor);
    ItemStack captureBlacklistCursor(InventoryHolder holder, ItemStack cursor);
    void addNavButtons(Inventory inv, AuctionConfig cfg, AuctionHousePlugin plugin);
    boolean handleAuctionItemClick(Player player, Auction auction, ClickType type, int page, AuctionHousePlugin plugin);
    List<String> getTabCompletions(String sub, String[] args, AuctionHousePlugin plugin);
    void registerListeners(AuctionHousePlugin plugin);
    boolean openSellGui(Player player, AuctionHousePlugin plugin, ItemStack item, BigDecimal price, int amount);
    /**
     * Read in onEnable before economy setup, only when the metrics setting is true.
     */
    int getBstatsPluginId();
    boolean checkSaleLimit(Player player, Material mat, AuctionHousePlugin plugin);
    void refundBidsOnCancel(Auction auction, AuctionHousePlugin plugin);
    void resolveAuctionListing(Auction auction, AuctionHousePlugin plugin);
    void onReload(AuctionHousePlugin plugin);
    void notifyPlayerOnJoin(Player player, AuctionHousePlugin plugin);
}
