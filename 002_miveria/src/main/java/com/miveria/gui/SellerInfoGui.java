/*
 * Builds and opens the seller-info screen in two phases. First it lays out the template, separator
 * row, player head and section headers, draws every statistic with loading text, and opens the
 * screen. Then it runs the storage queries on an async task and hops back to the player's thread
 * to replace those placeholders with counts and currency totals. Admin items are added only for
 * viewers with auction.admin, and buy-order stats only when the buyorders module is enabled. The
 * holder made here is captured by the async callback, which uses it to tell whether the same
 * screen is still open.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.util.ItemUtil;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class SellerInfoGui {

	public static final int SLOT_BACK = 49;

	private SellerInfoGui() {
	}

	public static void open(Player player, AuctionHousePlugin plugin,
			UUID sellerUuid, String sellerName,
			int auctionId, int returnPage) {
		// Defaults fromModeration to true, the same default that SellerInfoGuiHolder's
		// four-argument constructor uses.
		open(player, plugin, sellerUuid, sellerName, auctionId, returnPage, true);
	}

	public static void open(Player player, AuctionHousePlugin plugin,
			UUID sellerUuid, String sellerName,
			int auctionId, int returnPage,
			boolean fromModeration) {
		GuiConfig gc = plugin.getGuiConfigManager().get("seller-info");

		SellerInfoGuiHolder holder = new SellerInfoGuiHolder(
				sellerUuid, sellerName, auctionId, returnPage, fromModeration);
		// The holder is created first because the inventory is bound to it; setInventory then
		// links the inventory back to the holder.
		Inventory inv = Bukkit.createInventory(holder, gc.getSize(),
				gc.getTitle(Map.of("%player%", sellerName)));
		holder.setInventory(inv);

		// Fill empty slots from template
		gc.fillEmpty(inv);

		// Separator row (row 5, slots 36-44)
		Material sepMat = gc.getMaterial("separator.material", Material.GRAY_STAINED_GLASS_PANE);
		if (sepMat != Material.AIR) {
			ItemStack separator = new ItemStack(sepMat);
			ItemUtil.editMeta(separator, meta -> meta.setDisplayName(" "));
			// The i < inv.getSize() bound skips slots past the end when the configured size is
			// smaller, so a 27-slot screen gets no separator.
			for (int i = 36; i <= 44 && i < inv.getSize(); i++)
				inv.setItem(i, separator);
		}

		// --- Gather basic seller info (synchronously, cheap) ---
		OfflinePlayer offlineSeller = Bukkit.getOfflinePlayer(sellerUuid);
		Player onlineSeller = Bukkit.getPlayer(sellerUuid);
		// Bukkit.getPlayer returns null for an offline seller, so online status comes from that
		// result rather than from the offline handle.
		boolean isOnline = onlineSeller != null && onlineSeller.isOnline();

		long firstPlayed = offlineSeller.getFirstPlayed();
		// A first-played time of 0 means the server has no record for this UUID, so the unknown
		// message is shown instead of a formatted epoch.
		String firstPlayedStr = firstPlayed > 0
				? new SimpleDateFormat("MMM dd, yyyy").format(new Date(firstPlayed))
				: Messages.get("seller-info-unknown");
		String firstPlayedFull = firstPlayed > 0
				? new SimpleDateFormat("MMM dd, yyyy HH:mm").format(new Date(firstPlayed))
				: Messages.get("seller-info-unknown");

		long lastPlayed = offlineSeller.getLastPlayed();
		String lastSeenStr;
		if (isOnline) {
			lastSeenStr = Messages.get("seller-info-now");
		} else if (lastPlayed > 0) {
			// Converts the millisecond gap to whole seconds before formatting; for example, 90500
			// ms becomes 90.
			long diff = (System.currentTimeMillis() - lastPlayed) / 1000;
			lastSeenStr = TimeUtil.formatDuration(diff) + " ago";
		} else {
			lastSeenStr = Messages.get("seller-info-unknown");
		}

		String onlineStatus = isOnline
				? Messages.get("seller-info-online")
				: Messages.get("seller-info-offline");

		// Placeholder map for template rendering
		Map<String, String> ph = new HashMap<>();
		ph.put("%player%", sellerName);
		ph.put("%uuid%", sellerUuid.toString());
		ph.put("%status%", onlineStatus);
		ph.put("%first_played%", firstPlayedStr);
		ph.put("%last_seen%", lastSeenStr);
		// %value% starts as the loading text. placeStat overrides it on its own copy of this map,
		// so this shared map stays unchanged for the async update that reuses it.
		ph.put("%value%", Messages.get("seller-info-loading"));

		// --- Action bar ---
		place(inv, gc.getItemSlot("view-listings"),
				gc.getItem("view-listings", ph, null, "§eView Listings", Arrays.asList(
						"§7Browse all active listings",
						"§7from §f" + sellerName), null));

		// --- Player head ---
		int headSlot = gc.getItemSlot("player-head");
		// Negative slots are skipped here, as they are in place and placeStat.
		if (headSlot >= 0) {
			ItemStack head = gc.getItem("player-head", ph, Material.PLAYER_HEAD,
					Messages.get("seller-info-head-name", "{player}", sellerName), Arrays.asList(
							"",
							Messages.get("seller-info-status-lore", "{status}", onlineStatus),
							Messages.get("seller-info-member-since-lore", "{date}", firstPlayedStr),
							Messages.get("seller-info-last-seen-lore", "{date}", lastSeenStr),
							""), null);
			if (head != null) {
				// Points the skull at the seller's profile so the head shows their skin.
				ItemUtil.editMeta(head, SkullMeta.class, meta -> meta.setOwningPlayer(offlineSeller));
				inv.setItem(headSlot, head);
			}
		}

		// --- Stats with loading placeholders ---
		String loadingText = Messages.get("seller-info-loading");
		// Each stat is first drawn with only the loading text as lore, which also becomes its
		// %value%. The async block redraws the same keys with real values.
		placeStat(inv, gc, "active-listings", ph, "seller-info-active-listings-name", loadingText);
		placeStat(inv, gc, "completed-sales", ph, "seller-info-completed-sales-name", loadingText);
		placeStat(inv, gc, "total-revenue", ph, "seller-info-total-revenue-name", loadingText);
		placeStat(inv, gc, "avg-sale-price", ph, "seller-info-avg-sale-price-name", loadingText);

		// --- Section headers ---
		place(inv, gc.getItemSlot("section-selling"),
				gc.getItem("section-selling", ph, null, Messages.get("seller-info-section-selling"), List.of(), null));

		// Admin items are placed only for viewers with auction.admin. For other viewers, those
		// slots keep whatever was placed earlier.
		if (player.hasPermission("auction.admin")) {
			place(inv, gc.getItemSlot("admin-section-1"),
					gc.getItem("admin-section-1", ph, null, "§cAdmin Info", List.of(), null));
			place(inv, gc.getItemSlot("admin-uuid"),
					gc.getItem("admin-uuid", ph, null, "§eUUID", List.of("§7" + sellerUuid), null));
			place(inv, gc.getItemSlot("admin-first-played"),
					gc.getItem("admin-first-played", ph, null, "§eFirst Played", List.of("§7" + firstPlayedFull), null));
		}

		placeStat(inv, gc, "total-purchases", ph, "seller-info-total-purchases-name", loadingText);
		placeStat(inv, gc, "total-spent", ph, "seller-info-total-spent-name", loadingText);

		if (plugin.getAuctionConfig().isModuleEnabled("buyorders")) {
			placeStat(inv, gc, "active-buy-orders", ph, "seller-info-active-buy-orders-name", loadingText);
			placeStat(inv, gc, "total-buy-orders", ph, "seller-info-total-buy-orders-name", loadingText);
		}

		place(inv, gc.getItemSlot("section-buying"),
				gc.getItem("section-buying", ph, null, Messages.get("seller-info-section-buying"), List.of(), null));

		if (player.hasPermission("auction.admin")) {
			// Unlike lastSeenStr, this shows the exact timestamp rather than a relative duration.
			String lastSeenFull = isOnline
					? "§aOnline now"
					: (lastPlayed > 0
							? "§7" + new SimpleDateFormat("MMM dd, yyyy HH:mm").format(new Date(lastPlayed))
							: "§7Unknown");
			place(inv, gc.getItemSlot("admin-section-2"),
					gc.getItem("admin-section-2", ph, null, "§cAdmin Info", List.of(), null));
			place(inv, gc.getItemSlot("admin-last-seen"),
					gc.getItem("admin-last-seen", ph, null, "§eLast Seen", List.of(lastSeenFull), null));
			place(inv, gc.getItemSlot("admin-online-status"),
					gc.getItem("admin-online-status", ph, isOnline ? Material.LIME_DYE : Material.GRAY_DYE,
							"§eOnline Status", List.of(isOnline ? "§aOnline" : "§cOffline"), null));
		}

		// --- Bottom nav ---
		place(inv, gc.getItemSlot("back"), gc.getItem("back", ph));

		gc.fillNavBar(inv);

		// The screen opens before any query runs, so the player sees it at once with loading
		// values.
		player.openInventory(inv);

		// --- Async: run heavy DB queries then populate stats ---
		SchedulerUtil.runAsync(plugin, () -> {
			// Heavy DB queries (off the main thread)
			int activeListingsCount = plugin.getStorage().countActiveListingsBySeller(sellerUuid);
			int completedSales = plugin.getStorage().countCompletedSalesBySeller(sellerUuid);
			double totalRevenue = plugin.getStorage().getTotalRevenueBySeller(sellerUuid);
			int purchases = plugin.getStorage().countPurchasesByBuyer(sellerUuid);
			double totalSpent = plugin.getStorage().getTotalSpentByBuyer(sellerUuid);
			// The buy-order counts are queried whatever the module setting is. They are drawn only
			// if the module is enabled when the main-thread part runs.
			int activeBuyOrders = plugin.getStorage().countActiveBuyOrdersByBuyer(sellerUuid);
			int totalBuyOrders = plugin.getStorage().countTotalBuyOrdersByBuyer(sellerUuid);

			// Compute derived values while still async
			double avgSalePrice = completedSales > 0 ? totalRevenue / completedSales : 0;
			// The average above is guarded against zero sales and gives 0 in that case. For
			// example, 3 sales totalling 150 give 50, which is then formatted as currency.
			String revenueCurrency = plugin.getAuctionConfig().formatCurrency(totalRevenue);
			String spentCurrency = plugin.getAuctionConfig().formatCurrency(totalSpent);
			String avgCurrency = plugin.getAuctionConfig().formatCurrency(avgSalePrice);

			// Read config before hopping to player thread
			GuiConfig gcAsync = plugin.getGuiConfigManager().get("seller-info");

			// Safe main-thread update
			SchedulerUtil.runOnEntity(plugin, player, () -> {
				// The player may have closed or changed screens while the queries ran; only the
				// seller info screen built here is updated, not one opened since for another seller.
				if(player.getOpenInventory().getTopInventory().getHolder() != holder)
					return;
				// Each open builds a new holder, so the identity check above also skips a later
				// screen for the same seller and leaves it to its own async update.
				Inventory topInv = player.getOpenInventory().getTopInventory();
				// Here the value comes first in the lore and the descriptive message second, so
				// %value% becomes the number, for example "3" for three listings.
				placeStat(topInv, gcAsync, "active-listings", ph, "seller-info-active-listings-name",
						String.valueOf(activeListingsCount),
						Messages.get("seller-info-on-market-lore"));
				placeStat(topInv, gcAsync, "completed-sales", ph, "seller-info-completed-sales-name",
						String.valueOf(completedSales),
						Messages.get("seller-info-sold-alltime-lore"));
				placeStat(topInv, gcAsync, "total-revenue", ph, "seller-info-total-revenue-name",
						revenueCurrency,
						Messages.get("seller-info-earned-lore"));
				placeStat(topInv, gcAsync, "avg-sale-price", ph, "seller-info-avg-sale-price-name",
						avgCurrency,
						Messages.get("seller-info-avg-per-sale-lore"));
				placeStat(topInv, gcAsync, "total-purchases", ph, "seller-info-total-purchases-name",
						String.valueOf(purchases),
						Messages.get("seller-info-bought-alltime-lore"));
				placeStat(topInv, gcAsync, "total-spent", ph, "seller-info-total-spent-name",
						spentCurrency,
						Messages.get("seller-info-spent-lore"));

				// The module flag is read again at update time instead of reusing the value
				// checked in open.
				if (plugin.getAuctionConfig().isModuleEnabled("buyorders")) {
					placeStat(topInv, gcAsync, "active-buy-orders", ph, "seller-info-active-buy-orders-name",
							String.valueOf(activeBuyOrders),
							Messages.get("seller-info-standing-orders-lore"));
					placeStat(topInv, gcAsync, "total-buy-orders", ph, "seller-info-total-buy-orders-name",
							String.valueOf(totalBuyOrders),
							Messages.get("seller-info-alltime-orders-lore"));
				}
			});
		});
	}

	// ===== Private helpers =====

	private static void placeStat(Inventory inv, GuiConfig gc, String key,
			Map<String, String> ph, String nameKey, String... loreLines) {
		// Returns without drawing when the key has no slot, so stats missing from the template are
		// left out without notice.
		int slot = gc.getItemSlot(key);
		if (slot < 0)
			return;
		// Copies the shared placeholders so that setting %value% here never leaks into other items
		// or into the map that the async update reuses.
		Map<String, String> withValue = new HashMap<>(ph);
		// With no lore lines, %value% keeps whatever the shared map holds, which is the loading
		// text set in open.
		if (loreLines.length > 0)
			withValue.put("%value%", loreLines[0]);
		ItemStack item = gc.getItem(key, withValue, null,
				Messages.get(nameKey), Arrays.asList(loreLines), null);
		if (item != null)
			inv.setItem(slot, item);
	}

	private static void place(Inventory inv, int slot, ItemStack item) {
		// Skips both unplaced slots and items that getItem returned as null.
		if (slot >= 0 && item != null) {
			inv.setItem(slot, item);
		}
	}
}
