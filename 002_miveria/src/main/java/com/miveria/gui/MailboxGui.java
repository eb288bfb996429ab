package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.MailboxItem;
import com.miveria.util.ItemUtil;
import com.miveria.util.SchedulerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Mailbox GUI showing unclaimed items for a player.
 * Uses GuiConfig for title, items, and layout.
 */
public class MailboxGui {

    /**
     * Items per page when locked-slots-teaser is disabled, and the upper bound
     * of the locked slot grid when it is enabled.
     */
    private static final int FULL_PAGE_SIZE = 45;

    /**
     * SimpleDateFormat is not thread-safe, and renderPage runs on each player's entity thread, so
     * every thread has its own.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));

    /**
     * Permission tiers in ascending order; resolveMaxSlots relies on that order so the last
     * granted tier wins.
     */
    private static final int[] SLOT_TIERS = {9, 18, 27, 36, 45};

    public static void open(Player player, AuctionHousePlugin plugin, int page) {
        int safePage = Math.max(0, page);
        // Resolved on the calling thread before the async task, because permission checks read
        // player state.
        int maxSlots = resolveMaxSlots(player, plugin);

        SchedulerUtil.runAsync(plugin, () -> {
            int total = plugin.getStorage().getUnclaimedMailboxCount(player.getUniqueId());
            // Page size is the player's unlocked slot count
            int totalPages = Math.max(1, (int) Math.ceil((double) total / maxSlots));
            // Clamps a page past the end to the last page, such as after items were claimed.
            int clampedPage = Math.min(safePage, totalPages - 1);
            List<MailboxItem> pageItems = plugin.getStorage()
                .getUnclaimedMailboxPage(player.getUniqueId(), clampedPage, maxSlots);

            // Rendering goes back to the player's entity thread because Bukkit inventories must
            // not be touched from the async task.
            SchedulerUtil.runOnEntity(plugin, player, () ->
                renderPage(player, plugin, clampedPage, total, pageItems));
        });
    }

    private static void renderPage(Player player, AuctionHousePlugin plugin,
                                    int page, int totalItems, List<MailboxItem> pageItems) {
        GuiConfig gc = plugin.getGuiConfigManager().get("mailbox");

        MailboxGuiHolder holder = new MailboxGuiHolder(page, totalItems, pageItems);
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle());
        holder.setInventory(inv);

        // Fill all slots with background filler first
        gc.fillEmpty(inv);

        // Resolved again at render time; this can differ from the count used for the fetch if
        // permissions changed in between.
        int maxSlots = resolveMaxSlots(player, plugin);
        int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / maxSlots));

        // Place mailbox items into the listing slots
        int[] listingSlots = gc.getListingSlots();
        // Also bounded by listing slots so a config with fewer slots than maxSlots cannot
        // overflow.
        for (int i = 0; i < pageItems.size() && i < listingSlots.length; i++) {
            MailboxItem mi = pageItems.get(i);
            // Cloned so the lore added for display never changes the stored mailbox item.
            ItemStack display = mi.getItem().clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add(Messages.get("mailbox-source-" + resolveSourceKey(mi.getSource())));
                lore.add(Messages.get("mailbox-date-lore", "{date}", DATE_FORMAT.get().format(new Date(mi.getCreatedAt()))));
                lore.add("");
                lore.add(Messages.get("mailbox-claim-lore"));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            inv.setItem(listingSlots[i], display);
        }

        // Mark listing slots beyond the player's tier as locked
        if (plugin.getAuctionConfig().isLockedSlotsTeaserEnabled() && maxSlots < FULL_PAGE_SIZE) {
            ItemStack locked = makeLockedSlotItem();
            // Example: with the 18 tier, listing slots 18 to 44 get the locked pane.
            for (int i = maxSlots; i < FULL_PAGE_SIZE && i < listingSlots.length; i++) {
                inv.setItem(listingSlots[i], locked);
            }
        }

        // Page info placeholders
        Map<String, String> pagePlaceholders = Map.of(
            "%page%", String.valueOf(page + 1),
            "%max_page%", String.valueOf(totalPages),
            "%total_items%", String.valueOf(totalItems)
        );

        // Place nav items from config
        if (page > 0) {
            int prevSlot = gc.getItemSlot("prev-page");
            if (prevSlot >= 0) inv.setItem(prevSlot, gc.getItem("prev-page"));
        }

        int claimAllSlot = gc.getItemSlot("claim-all");
        if (claimAllSlot >= 0) inv.setItem(claimAllSlot, gc.getItem("claim-all"));

        int backSlot = gc.getItemSlot("back");
        if (backSlot >= 0) inv.setItem(backSlot, gc.getItem("back"));

        int pageInfoSlot = gc.getItemSlot("page-info");
        if (pageInfoSlot >= 0) inv.setItem(pageInfoSlot, gc.getItem("page-info", pagePlaceholders));

        // The next button only shows when a later page exists; page is zero-based.
        if (page + 1 < totalPages) {
            int nextSlot = gc.getItemSlot("next-page");
            if (nextSlot >= 0) inv.setItem(nextSlot, gc.getItem("next-page"));
        }

        // Fill nav bar remaining slots with filler
        gc.fillNavBar(inv);

        player.openInventory(inv);
    }

    // ================================================================
    //  Helpers
    // ================================================================

    /**
     * Resolves the max unlocked slots for the player based on permissions.
     * When locked-slots-teaser is disabled, always returns {@value #FULL_PAGE_SIZE}.
     * Otherwise returns the highest granted tier, or the lowest tier if none is granted.
     */
    public static int resolveMaxSlots(Player player, AuctionHousePlugin plugin) {
        if (!plugin.getAuctionConfig().isLockedSlotsTeaserEnabled()) {
            return FULL_PAGE_SIZE;
        }
        // Players with no tier permission still get 9 slots.
        int max = SLOT_TIERS[0]; // 9 fallback
        for (int tier : SLOT_TIERS) {
            if (player.hasPermission("ah.mailbox.slots." + tier)) {
                max = tier;
            }
        }
        return max;
    }

    /**
     * Returns true if the given slot is a locked slot for this player.
     */
    public static boolean isLockedSlot(Player player, AuctionHousePlugin plugin, int slot) {
        if (!plugin.getAuctionConfig().isLockedSlotsTeaserEnabled()) return false;
        // Takes a listing index, not a raw inventory slot; indices at or above 45 are never
        // locked.
        return slot < FULL_PAGE_SIZE && slot >= resolveMaxSlots(player, plugin);
    }

    /**
     * Resolves the i18n key suffix for a mailbox item source string.
     */
    private static String resolveSourceKey(String source) {
        // Sources are matched by prefix; anything unmatched maps to the "unknown" message key.
        if (source == null) return "unknown";
        if (source.startsWith("purchase:")) return "purchase";
        if (source.startsWith("expired:"))  return "expired";
        if (source.startsWith("cancelled:")) return "cancelled";
        if (source.startsWith("admin"))      return "admin";
        return "unknown";
    }

    private static ItemStack makeLockedSlotItem() {
        ItemStack item = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemUtil.editMeta(item, meta -> {
            meta.setDisplayName(Messages.get("mailbox-locked-slot-name"));
            meta.setLore(List.of(Messages.get("mailbox-locked-slot-lore")));
        });
        return item;
    }

    private static ItemStack makeFiller() {
        ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemUtil.editMeta(item, meta -> meta.setDisplayName(" "));
        return item;
    }

    private static ItemStack makeNavItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemUtil.editMeta(item, meta -> meta.setDisplayName(name));
        return item;
    }
}
