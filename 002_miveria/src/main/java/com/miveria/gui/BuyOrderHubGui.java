/*
 * Builds and opens a paginated buy-order inventory with two tabs: a browse tab showing demand
 * summed per material, and a tab listing the player's own orders. open reads the tab's data inside
 * an async task. It then schedules buildAndOpen on the player through SchedulerUtil.runOnEntity,
 * and nothing opens if the player has gone offline. buildAndOpen fills the background, renders the
 * active tab's page into the configured listing slots, then draws the navigation bar. Tab and page
 * travel in a BuyOrderHubGuiHolder attached to the inventory, and pages are zero-based.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.BuyOrder;
import com.miveria.util.ItemNameUtil;
import com.miveria.util.ItemUtil;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TimeUtil;

import java.util.ArrayList;
import java.util.Comparator;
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

/**
 * Buy Orders hub GUI — two tabs in one inventory.
 *
 * Phase 1 (async):  Load browse data (aggregated demand) or personal orders.
 * Phase 2 (entity): Build inventory and open for the player.
 */
public class BuyOrderHubGui {

    /**
     * Holds only static methods; never instantiated.
     */
    private BuyOrderHubGui() {}

    /* ─────────────────────────────────────── open */

    public static void open(Player player, AuctionHousePlugin plugin,
                            BuyOrderHubGuiHolder.Tab tab, int page) {
        // Read on the calling thread before the async hop, then captured by both lambdas.
        AuctionConfig config = plugin.getAuctionConfig();

        SchedulerUtil.runAsync(plugin, () -> {
            // Typed as List<?> because the element type depends on the tab: AggregatedDemand for
            // BROWSE and BuyOrder for MY_ORDERS. buildAndOpen casts it back using the same tab
            // value.
            List<?> data;
            if (tab == BuyOrderHubGuiHolder.Tab.BROWSE) {
                data = loadBrowseData(plugin);
            } else {
                // The MY_ORDERS tab uses the same per-player inbox query as BuyOrderInboxGui.
                data = plugin.getStorage().getInboxBuyOrders(player.getUniqueId());
            }

            // Building and opening the inventory is scheduled on the player, not done inside the
            // async task that ran the storage read.
            SchedulerUtil.runOnEntity(plugin, player, () -> {
                // The player may have logged off while storage was read; in that case nothing is
                // built or opened.
                if (!player.isOnline()) return;
                buildAndOpen(player, plugin, config, tab, page, data);
            });
        });
    }

    /* ─────────────────────────────────── build */

    @SuppressWarnings("unchecked")
    private static void buildAndOpen(Player player, AuctionHousePlugin plugin,
                                     AuctionConfig config,
                                     BuyOrderHubGuiHolder.Tab tab, int page,
                                     List<?> data) {
        // Size, title, listing slots and nav items all come from the "buy-order-hub" GUI config.
        GuiConfig gc = plugin.getGuiConfigManager().get("buy-order-hub");

        int[] listingSlots = gc.getListingSlots();
        // Page size is the number of listing slots, with 45 used when none are configured. The
        // renderers only place entries whose index within the page is below listingSlots.length,
        // so with zero slots nothing is placed while paging still counts 45 per page.
        int pageSize = listingSlots.length > 0 ? listingSlots.length : 45;

        // The holder keeps the tab and a page clamped to zero or more. It has to exist before
        // createInventory, so the inventory is attached to it afterwards.
        BuyOrderHubGuiHolder holder = new BuyOrderHubGuiHolder(tab, page);
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle());
        holder.setInventory(inv);

        // Background goes in first so listing and nav items placed later overwrite it.
        gc.fillEmpty(inv);

        if (tab == BuyOrderHubGuiHolder.Tab.BROWSE) {
            // The unchecked cast holds because the same tab value chose the loader in open.
            renderBrowseTab(inv, config, page, pageSize, listingSlots, (List<AggregatedDemand>) data);
        } else {
            renderMyOrdersTab(inv, config, player, page, pageSize, listingSlots, (List<BuyOrder>) data);
        }

        // Passes the full, unpaginated list size so the page count covers every entry, not just
        // this page.
        renderNavBar(inv, gc, tab, page, data.size(), pageSize);
        player.openInventory(inv);
    }

    /* ──────────────────────────── browse tab render */

    private static void renderBrowseTab(Inventory inv, AuctionConfig config, int page,
                                        int pageSize, int[] listingSlots,
                                        List<AggregatedDemand> demands) {
        // Example: page 2 with pageSize 28 gives start 56; with 60 demands, end = min(84, 60) =
        // 60, so 4 entries show. A page past the end gives start >= end and renders nothing.
        int start = page * pageSize;
        int end = Math.min(start + pageSize, demands.size());

        for (int i = start; i < end; i++) {
            AggregatedDemand d = demands.get(i);
            int idx = i - start;

            // Materials with no item form cannot be displayed as a stack, so they are shown as
            // BARRIER.
            ItemStack item = new ItemStack(d.material.isItem() ? d.material : Material.BARRIER);
            ItemUtil.editMeta(item, meta -> {
                meta.setDisplayName(Messages.get("gui-demand-name",
                        "{item}", formatMaterial(d.material.name())));
                List<String> lore = new ArrayList<>();
                // Three lore lines follow: the summed remaining quantity, the highest unit price,
                // and the number of orders for this material.
                lore.add(Messages.get("gui-demand-total-lore", "{demand}", String.valueOf(d.totalDemand)));
                lore.add(Messages.get("gui-demand-best-bid-lore", "{price}", config.formatCurrency(d.bestBid)));
                lore.add(Messages.get("gui-demand-volume-lore", "{count}", String.valueOf(d.orderCount)));
                lore.add("");
                lore.add(Messages.get("gui-demand-click-lore"));
                meta.setLore(lore);
            });

            // Entries are placed only while their index within the page maps to a configured slot.
            if (idx < listingSlots.length) {
                inv.setItem(listingSlots[idx], item);
            }
        }
    }

    /* ──────────────────────────── my orders tab render */

    private static void renderMyOrdersTab(Inventory inv, AuctionConfig config, Player player,
                                          int page, int pageSize, int[] listingSlots,
                                          List<BuyOrder> orders) {
        int start = page * pageSize;
        int end = Math.min(start + pageSize, orders.size());

        for (int i = start; i < end; i++) {
            BuyOrder order = orders.get(i);
            int idx = i - start;

            Material mat = order.getItemType();
            // Same item-form fallback as the browse tab.
            ItemStack item = new ItemStack(mat.isItem() ? mat : Material.BARRIER);

            // Glow overlay for unclaimed items
            boolean hasUnclaimed = order.getFilledQuantity() > 0;

            // The unclaimed variant is chosen whenever any unit has been filled (filledQuantity >
            // 0). The same flag also decides the glow below.
            String nameKey = hasUnclaimed ? "gui-buyorder-inbox-order-name-unclaimed" : "gui-buyorder-inbox-order-name";
            ItemUtil.editMeta(item, meta -> {
                meta.setDisplayName(Messages.get(nameKey,
                        "{item}", formatMaterial(mat.name()), "{id}", String.valueOf(order.getId())));

                List<String> lore = new ArrayList<>();
                lore.add(Messages.get("gui-buyorder-inbox-price-lore",
                        "{price}", config.formatCurrency(order.getUnitPrice().doubleValue())));
                lore.add(Messages.get("gui-buyorder-inbox-qty-lore",
                        "{filled}", String.valueOf(order.getFilledQuantity()),
                        "{total}", String.valueOf(order.getTotalQuantity())));

                // Whole seconds until expiry; integer division truncates, so 90,999 ms left shows
                // as 90 s. At zero or below, the lore says completed for fully filled orders and
                // expired otherwise.
                long remaining = (order.getExpiresAt() - System.currentTimeMillis()) / 1000;
                if (remaining > 0) {
                    lore.add(Messages.get("gui-buyorder-inbox-expiry-lore",
                            "{time}", TimeUtil.formatDuration(remaining)));
                } else if (order.isFullyFilled()) {
                    lore.add(Messages.get("gui-buyorder-inbox-completed-lore"));
                } else {
                    lore.add(Messages.get("gui-buyorder-inbox-expired-lore"));
                }

                lore.add("");
                lore.add(Messages.get("gui-buyorder-inbox-click-claim"));
                meta.setLore(lore);

                if (hasUnclaimed) {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
            });

            if (idx < listingSlots.length) {
                inv.setItem(listingSlots[idx], item);
            }
        }
    }

    /* ──────────────────────────── nav bar */

    private static void renderNavBar(Inventory inv, GuiConfig gc,
                                     BuyOrderHubGuiHolder.Tab activeTab, int page,
                                     int totalItems, int pageSize) {
        // Example: 60 items at 28 per page gives ceil(2.14) = 3 pages. With no items, max(1, 0)
        // yields 1, so page info never reads zero pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / pageSize));
        // Placeholder tokens here are %current% and %total%; the inbox GUI uses different ones.
        Map<String, String> pagePlaceholders = Map.of(
                "%current%", String.valueOf(page + 1),
                "%total%", String.valueOf(totalPages)
        );

        // Prev page arrow
        if (page > 0) {
            // Throughout the nav bar, a negative slot means the entry is not configured and it is
            // skipped.
            int prevPageSlot = gc.getItemSlot("prev-page");
            if (prevPageSlot >= 0) inv.setItem(prevPageSlot, gc.getItem("prev-page"));
        }

        // Browse items tab (active highlight)
        int browseSlot = gc.getItemSlot("browse-items");
        if (browseSlot >= 0) {
            ItemStack browseTab = gc.getItem("browse-items");
            // Only the active tab's button gets the hidden-enchant glow; the other button is
            // placed unchanged.
            if (browseTab != null && activeTab == BuyOrderHubGuiHolder.Tab.BROWSE) {
                ItemUtil.editMeta(browseTab, meta -> {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                });
            }
            if (browseTab != null) inv.setItem(browseSlot, browseTab);
        }

        // My orders tab (active highlight)
        int myOrdersSlot = gc.getItemSlot("my-orders");
        if (myOrdersSlot >= 0) {
            ItemStack myOrdersTab = gc.getItem("my-orders");
            if (myOrdersTab != null && activeTab == BuyOrderHubGuiHolder.Tab.MY_ORDERS) {
                ItemUtil.editMeta(myOrdersTab, meta -> {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                });
            }
            if (myOrdersTab != null) inv.setItem(myOrdersSlot, myOrdersTab);
        }

        // Claim All / Create Order button
        int inboxSlot = gc.getItemSlot("inbox");
        // One slot serves both tabs: claim-all on MY_ORDERS and create-order on BROWSE, each with
        // its own config key.
        if (inboxSlot >= 0) {
            boolean myOrders = activeTab == BuyOrderHubGuiHolder.Tab.MY_ORDERS;
            String key = myOrders ? "inbox-claim-all" : "inbox-create-order";
            // A localized display name is passed into getItem. If getItem returns null, a hopper
            // (claim-all) or writable book (create) named with the same message is built instead.
            ItemStack item = gc.getItem(key, null, null,
                    Messages.get(myOrders ? "gui-buyorder-hub-claim-all" : "gui-buyorder-hub-create"),
                    List.of(), null);
            if (item == null) {
                item = makeNavItem(myOrders ? Material.HOPPER : Material.WRITABLE_BOOK,
                        Messages.get(myOrders ? "gui-buyorder-hub-claim-all" : "gui-buyorder-hub-create"));
            }
            inv.setItem(inboxSlot, item);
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
        if ((page + 1) * pageSize < totalItems) {
            // Drawn only when entries remain past this page. Example: page 1, size 28, 60 items
            // gives 56 < 60, so the arrow shows.
            int nextSlot = gc.getItemSlot("next-page");
            if (nextSlot >= 0) inv.setItem(nextSlot, gc.getItem("next-page"));
        }
    }

    /* ──────────────────────────── data */

    /**
     * Aggregated demand per material type. Used by the browse tab.
     */
    static class AggregatedDemand {
        final Material material;
        /**
         * Sum of remaining (unfilled) quantities across this material's orders.
         */
        int totalDemand = 0;
        /**
         * Highest unit price seen. It starts at 0, so any positive price replaces it.
         */
        double bestBid = 0;
        /**
         * Number of orders merged into this entry.
         */
        int orderCount = 0;

        /**
         * Used as the computeIfAbsent factory, so each material gets exactly one entry.
         */
        AggregatedDemand(Material material) { this.material = material; }
    }

    /**
     * Groups every active order by material in a single pass, then sorts by total demand, highest
     * first. Entries with equal demand keep the HashMap's iteration order.
     */
    private static List<AggregatedDemand> loadBrowseData(AuctionHousePlugin plugin) {
        List<BuyOrder> allOrders = getActiveBuyOrders(plugin);
        Map<Material, AggregatedDemand> map = new HashMap<>();

        for (BuyOrder order : allOrders) {
            Material mat = order.getItemType();
            // Example: two DIAMOND orders with 10 left at 5.0 and 4 left at 7.5 give totalDemand
            // 14, orderCount 2 and bestBid 7.5.
            AggregatedDemand ad = map.computeIfAbsent(mat, AggregatedDemand::new);
            ad.totalDemand += order.getRemainingQuantity();
            ad.orderCount++;
            if (order.getUnitPrice().doubleValue() > ad.bestBid) {
                ad.bestBid = order.getUnitPrice().doubleValue();
            }
        }

        List<AggregatedDemand> result = new ArrayList<>(map.values());
        // The explicit lambda type is needed so reversed() can be chained onto the comparator.
        result.sort(Comparator.comparingInt((AggregatedDemand d) -> d.totalDemand).reversed());
        return result;
    }

    private static String formatMaterial(String name) {
        try {
            // Names that match no Material fall back to STONE's formatted name; callers here pass
            // Material.name(), so valueOf matches.
            return ItemNameUtil.formatMaterialName(Material.valueOf(name));
        } catch (IllegalArgumentException e) {
            return ItemNameUtil.formatMaterialName(Material.STONE);
        }
    }

    private static ItemStack makeNavItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemUtil.editMeta(item, meta -> meta.setDisplayName(name));
        return item;
    }

    private static ItemStack makeFiller(Material material) {
        ItemStack item = new ItemStack(material);
        ItemUtil.editMeta(item, meta -> meta.setDisplayName(" "));
        return item;
    }

    /**
     * Fetch all active buy orders from storage.
     */
    private static List<BuyOrder> getActiveBuyOrders(AuctionHousePlugin plugin) {
        // Which orders count as active is decided by the storage layer.
        return plugin.getStorage().getActiveBuyOrders();
    }
}
