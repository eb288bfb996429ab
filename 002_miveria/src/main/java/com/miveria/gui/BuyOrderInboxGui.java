/*
 * Builds and opens a paginated inventory of the player's own buy orders, showing each order's
 * price, fill progress, expiry state and units waiting to be claimed. open loads the orders and
 * the player's unclaimed fills inside an async task and sums fill quantities per order id. It then
 * schedules buildAndOpen on the player, which does nothing if the player went offline.
 * buildAndOpen places order icons into the configured listing slots, then adds page arrows, a
 * claim-all button when anything is pending, back and page-info items, and finally nav-bar filler.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.BuyOrder;
import com.miveria.model.BuyOrderFill;
import com.miveria.util.ItemSerializer;
import com.miveria.util.ItemUtil;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Buy order inbox GUI — shows the buy orders the player placed.
 *
 * Orders with unclaimed units get an enchant glow overlay (unbreaking trick).
 *
 * Phase 1 (async):   Load inbox orders and unclaimed fills.
 * Phase 2 (entity):  Build inventory and open for the player.
 */
public class BuyOrderInboxGui {

    private BuyOrderInboxGui() {}

    public static void open(Player player, AuctionHousePlugin plugin, int page) {
        SchedulerUtil.runAsync(plugin, () -> {
            List<BuyOrder> allOrders = plugin.getStorage().getInboxBuyOrders(player.getUniqueId());

            // Sum unclaimed fill quantities per order
            List<BuyOrderFill> unclaimedFills = plugin.getStorage().getUnclaimedFills(player.getUniqueId());
            // Example: fills of 3 and 5 for order 12 give {12: 8}. Orders with no unclaimed fill
            // are absent from the map and read as 0 later through getOrDefault.
            Map<Integer, Integer> unclaimedCountByOrder = new HashMap<>();
            for (BuyOrderFill fill : unclaimedFills) {
                unclaimedCountByOrder.merge(fill.getOrderId(), fill.getFillQuantity(), Integer::sum);
            }

            SchedulerUtil.runOnEntity(plugin, player, () -> {
                if (!player.isOnline()) return;
                // The summed map is only read from here on.
                buildAndOpen(player, plugin, allOrders, unclaimedCountByOrder, page);
            });
        });
    }

    private static void buildAndOpen(Player player, AuctionHousePlugin plugin,
                                      List<BuyOrder> orders,
                                      Map<Integer, Integer> unclaimedCountByOrder, int page) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig gc = plugin.getGuiConfigManager().get("buy-order-inbox");

        int[] listingSlots = gc.getListingSlots();
        // Same rule as the hub: listing-slot count, or 45 when none are configured.
        int pageSize = listingSlots.length > 0 ? listingSlots.length : 45;
        // Clamped before computing start; a negative page would otherwise produce a negative
        // index.
        int p = Math.max(0, page);

        BuyOrderInboxGuiHolder holder = new BuyOrderInboxGuiHolder(p);
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle());
        holder.setInventory(inv);

        gc.fillEmpty(inv);

        int start = p * pageSize;
        int end = Math.min(start + pageSize, orders.size());

        for (int i = start; i < end; i++) {
            BuyOrder order = orders.get(i);

            ItemStack icon;
            // The stored serialized item is used as the icon only when the order carries NBT data
            // and NBT matching is enabled; otherwise a plain stack of the item type is shown.
            if (order.getNbtData() != null && plugin.getAuctionConfig().isNbtMatchingEnabled()) {
                try {
                    ItemStack deserialized = ItemSerializer.deserialize(order.getNbtData());
                    if (deserialized != null) {
                        icon = deserialized.clone();
                        // Forced to 1 so the icon shows a single item whatever amount the
                        // serialized stack had.
                        icon.setAmount(1);
                    } else {
                        icon = new ItemStack(order.getItemType());
                    }
                } catch (Exception e) {
                    // Any deserialization failure is logged with the order id and the plain item
                    // type is used instead, so the rest of the page still renders.
                    plugin.getLogger().warning("[BuyOrderInboxGui] Failed to deserialize NBT for order #"
                            + order.getId() + ": " + e.getMessage());
                    icon = new ItemStack(order.getItemType());
                }
            } else {
                icon = new ItemStack(order.getItemType());
            }

            int unclaimedQty = unclaimedCountByOrder.getOrDefault(order.getId(), 0);

            // If meta cannot be obtained either way, the code below is skipped and this order is
            // not placed in any slot.
            ItemMeta meta = icon.getItemMeta();
            if (meta == null) {
                // Fall back to a fresh meta for the item's type
                meta = Bukkit.getItemFactory().getItemMeta(icon.getType());
            }
            if (meta != null) {
                // Enchant glow overlay for items with unclaimed units, unless the item truly
                // carries Unbreaking (it then glows already, and keeps its own level)
                boolean glow = unclaimedQty > 0 && !meta.getEnchants().containsKey(Enchantment.UNBREAKING);
                if (unclaimedQty > 0) {
                    if (glow) meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    // Added whenever units are unclaimed, which also hides real enchants on the
                    // icon; those are listed in the lore instead when NBT matching is on.
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    // The item name is inserted as the raw enum name, without formatting.
                    meta.setDisplayName(Messages.get("gui-buyorder-inbox-order-name-unclaimed",
                            "{item}", order.getItemType().name(), "{id}", String.valueOf(order.getId())));
                } else {
                    meta.setDisplayName(Messages.get("gui-buyorder-inbox-order-name",
                            "{item}", order.getItemType().name(), "{id}", String.valueOf(order.getId())));
                }

                List<String> lore = new ArrayList<>();

                // Enchantments lore
                if (order.getNbtData() != null && plugin.getAuctionConfig().isNbtMatchingEnabled()
                        && meta.hasEnchants()) {
                    for (Map.Entry<Enchantment, Integer> ench : meta.getEnchants().entrySet()) {
                        // When glow is true, any Unbreaking present was added by this code, so it
                        // is left out of the lore.
                        if (glow && ench.getKey() == Enchantment.UNBREAKING) continue;
                        // Uses the key part of the enchantment's namespaced key, e.g.
                        // "fire_aspect" becomes "Fire Aspect".
                        lore.add(Messages.get("gui-enchant-line",
                                "{enchant}", formatEnchantName(ench.getKey().getKey().getKey()),
                                "{level}", toRoman(ench.getValue())));
                    }
                }

                // Whole seconds left; anything at or below zero counts as past expiry.
                long remaining = (order.getExpiresAt() - System.currentTimeMillis()) / 1000;
                lore.add(Messages.get("gui-buyorder-inbox-price-lore",
                        "{price}", config.formatCurrency(order.getUnitPrice())));
                lore.add(Messages.get("gui-buyorder-inbox-qty-lore",
                        "{filled}", String.valueOf(order.getFilledQuantity()),
                        "{total}", String.valueOf(order.getTotalQuantity()),
                        "{remaining}", String.valueOf(order.getRemainingQuantity())));

                if (unclaimedQty > 0) {
                    lore.add(Messages.get("gui-buyorder-inbox-unclaimed-lore",
                            "{qty}", String.valueOf(unclaimedQty)));
                    lore.add("");
                    lore.add(Messages.get("gui-buyorder-inbox-claim-lore"));
                }

                // Any order at or past its expiry time gets the completed line, whether or not it
                // was fully filled.
                if (remaining <= 0) {
                    lore.add(Messages.get("gui-buyorder-inbox-completed-lore"));
                } else {
                    lore.add(Messages.get("gui-buyorder-inbox-expires-lore",
                            "{time}", TimeUtil.formatDuration(remaining)));
                }

                lore.add("");
                lore.add(Messages.get("gui-buyorder-inbox-left-click-lore"));
                // The right-click hint appears only for orders still open: not cancelled, not
                // fully filled and not expired.
                if (!order.isCancelled() && !order.isFullyFilled() && remaining > 0) {
                    lore.add(Messages.get("gui-buyorder-inbox-right-click-lore"));
                }

                meta.setLore(lore);
                icon.setItemMeta(meta);

                // Items beyond the configured listing slots are dropped.
                int idx = i - start;
                if (idx < listingSlots.length) {
                    inv.setItem(listingSlots[idx], icon);
                }
            }
        }

        // Pagination and action buttons via GuiConfig
        int totalPages = Math.max(1, (int) Math.ceil((double) orders.size() / pageSize));
        // Tokens here are %page%, %max_page% and %total_orders%; page is shown one-based.
        Map<String, String> pagePlaceholders = Map.of(
                "%page%", String.valueOf(p + 1),
                "%max_page%", String.valueOf(totalPages),
                "%total_orders%", String.valueOf(orders.size())
        );

        // Previous page arrow
        if (p > 0) {
            int prevSlot = gc.getItemSlot("prev-page");
            if (prevSlot >= 0) inv.setItem(prevSlot, gc.getItem("prev-page"));
        }

        // Claim All button if any items pending
        int totalUnclaimed = unclaimedCountByOrder.values().stream().mapToInt(Integer::intValue).sum();
        // The total covers every unclaimed fill loaded for the player, not only orders on this
        // page.
        if (totalUnclaimed > 0) {
            int claimAllSlot = gc.getItemSlot("claim-all");
            if (claimAllSlot >= 0) {
                // Gets the %qty% placeholder and a localized fallback name. If getItem returns
                // null, a hopper named with the same message is built instead.
                ItemStack claimAllBtn = gc.getItem("claim-all",
                        Map.of("%qty%", String.valueOf(totalUnclaimed)), null,
                        Messages.get("gui-buyorder-inbox-claim-all-btn", "{qty}", String.valueOf(totalUnclaimed)),
                        List.of(), null);
                // Fallback if config not available
                if (claimAllBtn == null) {
                    claimAllBtn = makeNavItem(Material.HOPPER,
                            Messages.get("gui-buyorder-inbox-claim-all-btn", "{qty}", String.valueOf(totalUnclaimed)));
                }
                inv.setItem(claimAllSlot, claimAllBtn);
            }
        }

        // Back button
        int backSlot = gc.getItemSlot("back");
        if (backSlot >= 0) inv.setItem(backSlot, gc.getItem("back"));

        // Page info
        int pageInfoSlot = gc.getItemSlot("page-info");
        if (pageInfoSlot >= 0) {
            inv.setItem(pageInfoSlot, gc.getItem("page-info", pagePlaceholders));
        }

        // Next page arrow
        if (end < orders.size()) {
            // end is below the list size only when more orders follow this page.
            int nextSlot = gc.getItemSlot("next-page");
            if (nextSlot >= 0) inv.setItem(nextSlot, gc.getItem("next-page"));
        }

        // Fill nav bar filler glass
        gc.fillNavBar(inv);

        // Opened only after every listing and nav item has been placed.
        player.openInventory(inv);
    }

    /* ──────────────────── helpers ──────────────────── */

    private static ItemStack makeFiller(Material mat) {
        ItemStack item = new ItemStack(mat);
        ItemUtil.editMeta(item, meta -> meta.setDisplayName(" "));
        return item;
    }

    private static ItemStack makeNavItem(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemUtil.editMeta(item, meta -> meta.setDisplayName(name));
        return item;
    }

    /**
     * Splits on underscores and capitalizes each part, e.g. "sweeping_edge" becomes "Sweeping
     * Edge".
     */
    private static String formatEnchantName(String key) {
        String[] parts = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) sb.append(part.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Levels 1 through 5 become numerals; any other level is printed as digits, e.g. 10 becomes
     * "10".
     */
    private static String toRoman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(level);
        };
    }
}
