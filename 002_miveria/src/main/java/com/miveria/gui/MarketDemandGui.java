package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.util.ItemUtil;
import com.miveria.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Market demand viewer GUI.
 * Shows aggregated buy order stats (total demand, best bid, volume) for each material.
 * All data access runs asynchronously; GUI is only touched on the player's entity thread.
 */
public class MarketDemandGui
{
	private MarketDemandGui() {
	}

	/**
	 * Opens the market demand viewer at the given page.
	 * Data is fetched asynchronously; the GUI is built and opened on the player's entity thread.
	 */
	public static void open(Player player, AuctionHousePlugin plugin, int page) {
		// Fetch all data on an async thread — never block the entity thread with storage access
		SchedulerUtil.runAsync(plugin, () -> {
			// Storage is read off the entity thread. The resulting map is captured and only read
			// later inside the entity-thread callback.
			Map<String, Object[]> demand = plugin.getStorage().getAggregatedDemand();

			// Hand back to entity thread before touching the player or creating inventories
			SchedulerUtil.runOnEntity(plugin, player, () -> {
				// The player can log out while the async fetch runs. Stop here so no inventory is
				// built for an offline player.
				if (!player.isOnline()) return;
				buildAndOpen(player, plugin, demand, page);
			});
		});
	}

	/**
	 * Builds and opens the GUI. Must be called on the player's entity thread.
	 */
	private static void buildAndOpen(Player player, AuctionHousePlugin plugin,
	                                 Map<String, Object[]> demand, int page) {
		AuctionConfig config = plugin.getAuctionConfig();

		GuiConfig gc = plugin.getGuiConfigManager().get("market-demands");

		int[] listingSlots = gc.getListingSlots();
		// With no listing slots configured, pages are still counted in 45s. The check before
		// placing an icon then places none.
		int pageSize = listingSlots.length > 0 ? listingSlots.length : 45;

		List<Map.Entry<String, Object[]>> entries = new ArrayList<>(demand.entrySet());
		// Example: 100 entries at 45 per page give 3 pages. An empty map still gives 1 page, so
		// the clamp below always has a valid upper bound.
		int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / pageSize));
		// Requests below zero or past the last page land on the nearest valid page. The holder
		// stores this clamped value, so navigation continues from the page actually shown.
		int clampedPage = Math.max(0, Math.min(page, totalPages - 1));

		MarketDemandGuiHolder holder = new MarketDemandGuiHolder(clampedPage);
		Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle());
		// The holder is created before the inventory, so it receives the inventory reference
		// afterwards.
		holder.setInventory(inv);

		gc.fillEmpty(inv);

		int start = clampedPage * pageSize;
		int end = Math.min(start + pageSize, entries.size());

		for (int i = start; i < end; i++) {
			Map.Entry<String, Object[]> entry = entries.get(i);
			String matName = entry.getKey();
			Object[] stats = entry.getValue();
			// A malformed entry is skipped but keeps its index, so its slot is left as filler.
			if (stats == null || stats.length < 3) continue;
			// stats: total demand, best bid, order count
			long totalDemand = stats[0] instanceof Number n ? n.longValue() : 0L;
			// A non-Number element shows as zero instead of failing the whole page.
			double bestBid = stats[1] instanceof Number n ? n.doubleValue() : 0.0;
			long orderCount = stats[2] instanceof Number n ? n.longValue() : 0L;

			Material mat = parseMaterial(matName);
			// Names that are not Material constants get a chest icon and keep the raw name in the
			// title.
			ItemStack icon = new ItemStack(mat != null ? mat : Material.CHEST);
			ItemUtil.editMeta(icon, meta -> {
				meta.setDisplayName(Messages.get("gui-demand-name", "{item}", matName));
				List<String> lore = new ArrayList<>();
				lore.add(Messages.get("gui-demand-total-lore", "{demand}", String.valueOf(totalDemand)));
				lore.add(Messages.get("gui-demand-best-bid-lore", "{price}", config.formatCurrency(bestBid)));
				lore.add(Messages.get("gui-demand-volume-lore", "{count}", String.valueOf(orderCount)));
				lore.add("");
				lore.add(Messages.get("gui-demand-click-lore"));
				meta.setLore(lore);
			});
			int idx = i - start;
			if (idx < listingSlots.length) inv.setItem(listingSlots[idx], icon);
		}

		Map<String, String> pagePlaceholders = Map.of(
			"%page%", String.valueOf(clampedPage + 1),
			"%max_page%", String.valueOf(totalPages),
			"%total_demands%", String.valueOf(entries.size()));
		if (clampedPage > 0) {
			int prevSlot = gc.getItemSlot("prev-page");
			if (prevSlot >= 0) inv.setItem(prevSlot, gc.getItem("prev-page"));
		}
		int pageInfoSlot = gc.getItemSlot("page-info");
		if (pageInfoSlot >= 0) inv.setItem(pageInfoSlot, gc.getItem("page-info", pagePlaceholders));
		int backSlot = gc.getItemSlot("back");
		if (backSlot >= 0) inv.setItem(backSlot, gc.getItem("back"));
		int myOrdersSlot = gc.getItemSlot("my-orders");
		if (myOrdersSlot >= 0) inv.setItem(myOrdersSlot, gc.getItem("my-orders"));
		int createSlot = gc.getItemSlot("create-order");
		if (createSlot >= 0) inv.setItem(createSlot, gc.getItem("create-order"));
		// Next is shown only when entries remain past this page's end. Previous is shown only past
		// the first page.
		if (end < entries.size()) {
			int nextSlot = gc.getItemSlot("next-page");
			if (nextSlot >= 0) inv.setItem(nextSlot, gc.getItem("next-page"));
		}

		if (entries.isEmpty()) {
			ItemStack empty = makeNavItem(Material.BARRIER, Messages.get("gui-demand-no-orders"));
			inv.setItem(22, empty);
		}

		gc.fillNavBar(inv);

		player.openInventory(inv);
	}

	private static Material parseMaterial(String name) {
		try {
			return Material.valueOf(name.toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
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
}
