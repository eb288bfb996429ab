/*
 * Lists the active buy orders for one material in a paged chest menu. open fetches every order for
 * the material from storage on an async task, then switches to the player's entity thread and
 * renders only if the player is still online. buildAndOpen keeps orders that are not cancelled,
 * not fully filled and not expired, and sorts them by highest unit price first. It then slices out
 * the requested page and turns each order into an icon whose lore holds enchantments, buyer,
 * price, quantity and time left. Navigation, page info and an empty-state item are added before
 * the menu opens.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.BuyOrder;
import com.miveria.util.ItemNameUtil;
import com.miveria.util.ItemSerializer;
import com.miveria.util.ItemUtil;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TimeUtil;

import java.util.ArrayList;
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
 * Shows active buy orders for a specific material. Each listed order shows
 * buyer, price, remaining/total quantity and expiry.
 */
public class MarketDemandDetailGui {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private MarketDemandDetailGui() {}

    public static void open(Player player, AuctionHousePlugin plugin, Material material, int page) {
        SchedulerUtil.runAsync(plugin, () -> {
            List<BuyOrder> orders = plugin.getStorage().getBuyOrdersByMaterial(material);
            SchedulerUtil.runOnEntity(plugin, player, () -> {
                // The storage read runs asynchronously, so the player may have logged off before
                // this callback runs.
                if (!player.isOnline()) return;
                buildAndOpen(player, plugin, material, orders, page);
            });
        });
    }

    private static void buildAndOpen(Player player, AuctionHousePlugin plugin,
                                      Material material, List<BuyOrder> orders, int page) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig gc = plugin.getGuiConfigManager().get("market-demand-detail");

        // The time is read once, so the expiry filter and the time-left lore use the same instant.
        long now = System.currentTimeMillis();
        // Filter active, not filled, not expired
        List<BuyOrder> active = new ArrayList<>();
        for (BuyOrder o : orders) {
            if (!o.isCancelled() && !o.isFullyFilled() && o.getExpiresAt() > now) {
                active.add(o);
            }
        }
        // Sort by price descending (highest bid first), then oldest first
        active.sort((a, b) -> {
            // The arguments are reversed so that higher prices come first. For example, orders at
            // 10 and 5 sort as 10 then 5, and two orders at 10 sort by earlier creation time.
            int cmp = b.getUnitPrice().compareTo(a.getUnitPrice());
            if (cmp != 0) return cmp;
            return Long.compare(a.getCreatedAt(), b.getCreatedAt());
        });

        int listingSlotsPerPage = gc.getListingSlotsPerPage();
        // Page count is at least one even with no orders. For example, 30 orders with 28 slots per
        // page gives ceil(30/28) = 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) active.size() / listingSlotsPerPage));
        // The requested page is clamped to a valid range, so page 5 with 2 pages becomes 1 and a
        // negative page becomes 0.
        int clampedPage = Math.max(0, Math.min(page, totalPages - 1));

        String title = gc.getTitle(Map.of("%material%", material.name()));
        MarketDemandDetailGuiHolder holder =
                new MarketDemandDetailGuiHolder(material, clampedPage);
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), title);
        holder.setInventory(inv);

        gc.fillEmpty(inv);

        int[] listingSlots = gc.getListingSlots();
        // On page 1 with 28 per page and 30 orders, start is 28 and end is 30, so two icons are
        // drawn.
        int start = clampedPage * listingSlotsPerPage;
        int end = Math.min(start + listingSlotsPerPage, active.size());
        boolean nbtEnabled = config.isNbtMatchingEnabled();

        for (int i = start; i < end; i++) {
            BuyOrder order = active.get(i);
            int slotIndex = i - start;
            // This stops early if the layout has fewer listing slots than the configured per-page
            // count.
            if (slotIndex >= listingSlots.length) break;

            // Build display item — use serialized NBT data if available for enchant icons/lore
            ItemStack icon = null;
            boolean hasEnchants = false;
            // Stored item data is used only when NBT matching is enabled and the order carries it.
            // Otherwise the icon is a plain item of the material.
            if (nbtEnabled && order.getNbtData() != null) {
                try {
                    ItemStack deserialized = ItemSerializer.deserialize(order.getNbtData());
                    if (deserialized != null) {
                        // The deserialized item is cloned and set to a count of one, so the icon
                        // shows a single item whatever amount was stored.
                        icon = deserialized.clone();
                        icon.setAmount(1);
                        ItemMeta deserializedMeta = icon.getItemMeta();
                        hasEnchants = deserializedMeta != null && deserializedMeta.hasEnchants();
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("[MarketDemandDetailGui] Failed to deserialize NBT for order #"
                            + order.getId() + ": " + e.getMessage());
                }
            }
            if (icon == null) {
                icon = new ItemStack(material);
            }

            // Build enchant lore lines from the potentially enchanted item
            List<String> enchantLore = new ArrayList<>();
            if (hasEnchants) {
                ItemMeta readMeta = icon.getItemMeta();
                if (readMeta != null) {
                    // The inner getKey yields the key part of the enchantment's namespaced key,
                    // such as "fire_aspect", which is then title-cased and paired with a roman
                    // level.
                    for (Map.Entry<Enchantment, Integer> ench : readMeta.getEnchants().entrySet()) {
                        enchantLore.add(Messages.get("gui-enchant-line",
                                "{enchant}", formatEnchantName(ench.getKey().getKey().getKey()),
                                "{level}", toRoman(ench.getValue())));
                    }
                }
            }

            String displayName = Messages.get("gui-demand-name",
                    "{item}", ItemNameUtil.formatMaterialName(material));
            if (hasEnchants) {
                displayName += " &9[Enchanted]";
            }

            List<String> lore = new ArrayList<>(enchantLore);
            lore.add(Messages.get("gui-demand-detail-buyer-lore", "{buyer}", order.getBuyerName()));
            lore.add(Messages.get("gui-demand-detail-price-lore", "{price}",
                    config.formatCurrency(order.getUnitPrice())));
            lore.add(Messages.get("gui-demand-detail-qty-lore",
                    "{remaining}", String.valueOf(order.getRemainingQuantity()),
                    "{total}", String.valueOf(order.getTotalQuantity())));
            // Integer division truncates the remainder, so 90 500 ms left is shown as 90 seconds.
            long secondsLeft = (order.getExpiresAt() - now) / 1000;
            lore.add(Messages.get("gui-demand-detail-expires-lore", "{time}",
                    TimeUtil.formatDuration(secondsLeft)));
            lore.add("");
            lore.add(Messages.get("gui-demand-detail-fill-lore"));

            // Apply name, flags and lore
            String finalDisplayName = displayName;
            boolean finalHasEnchants = hasEnchants;
            ItemUtil.editMeta(icon, meta -> {
                meta.setDisplayName(finalDisplayName);
                if (finalHasEnchants) {
                    // The enchantments are already listed in the lore, so the item's own
                    // enchantment lines are hidden.
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
                meta.setLore(lore);
            });

            inv.setItem(listingSlots[slotIndex], icon);
        }

        // Navigation items
        int prevSlot = gc.getItemSlot("prev-page");
        // The previous-page button appears only after the first page, and the next-page button
        // only when orders remain past end.
        if (prevSlot >= 0 && clampedPage > 0) {
            inv.setItem(prevSlot, gc.getItem("prev-page"));
        }
        int backSlot = gc.getItemSlot("back");
        if (backSlot >= 0) {
            inv.setItem(backSlot, gc.getItem("back"));
        }
        int nextSlot = gc.getItemSlot("next-page");
        if (nextSlot >= 0 && end < active.size()) {
            inv.setItem(nextSlot, gc.getItem("next-page"));
        }
        int pageInfoSlot = gc.getItemSlot("page-info");
        if (pageInfoSlot >= 0) {
            inv.setItem(pageInfoSlot, gc.getItem("page-info", Map.of(
                    "%page%", String.valueOf(clampedPage + 1),
                    "%max_page%", String.valueOf(totalPages),
                    "%total_orders%", String.valueOf(active.size()))));
        }

        // Empty state
        if (active.isEmpty()) {
            int emptySlot = gc.getItemSlot("no-orders");
            // If the config defines no "no-orders" item, a barrier named with the same message is
            // placed in slot 22 instead.
            ItemStack empty = gc.getItem("no-orders", null, null,
                    Messages.get("gui-demand-no-orders"), List.of(), null);
            if (empty == null) {
                emptySlot = 22; // fallback slot
                empty = makeNavItem(Material.BARRIER, Messages.get("gui-demand-no-orders"));
            }
            // A configured empty item with a negative slot is not placed.
            if (emptySlot >= 0) inv.setItem(emptySlot, empty);
        }

        // Runs after the navigation items are placed, so those items keep their slots.
        gc.fillNavBar(inv);
        player.openInventory(inv);
    }

    private static ItemStack makeNavItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemUtil.editMeta(item, meta -> meta.setDisplayName(name));
        return item;
    }

    private static String formatEnchantName(String key) {
        // "sharpness" -> "Sharpness", "fire_aspect" -> "Fire Aspect"
        String[] parts = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(" ");
            // Each underscore-separated word keeps its first character uppercased and lowercases
            // the rest, so "SWEEPING_EDGE" becomes "Sweeping Edge".
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    private static String toRoman(int level) {
        // Only levels one to five get roman numerals; any other level, such as 10, is shown as its
        // decimal digits.
        return switch (level) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III";
            case 4 -> "IV"; case 5 -> "V"; default -> String.valueOf(level);
        };
    }
}
