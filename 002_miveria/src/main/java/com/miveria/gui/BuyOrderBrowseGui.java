/*
 * Drives a two-level browser for choosing a material for a buy order, configured by the
 * buy-order-browse GUI config. With no category, openInternal shows the enabled categories at
 * fixed slots; with a category, it resolves that category's material list from config or from
 * MaterialCategorizer defaults, clamps the page and shows one page of materials with navigation
 * buttons. The resolved list and clamped page are saved on a BuyOrderBrowseGuiHolder so that
 * getMaterialAtPage and getCategoryAtSlot can turn a clicked slot back into the same material or
 * category.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.AuctionCategory;
import com.miveria.util.ItemNameUtil;
import com.miveria.util.ItemUtil;
import com.miveria.util.MaterialCategorizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Two-mode browse GUI for buy orders.
 * Category mode shows the enabled categories as clickable items.
 * Material mode shows a paginated grid of items in the selected category.
 */
public class BuyOrderBrowseGui {

    private BuyOrderBrowseGui() {}

    /**
     * Built once when the class loads, this map is the fallback list for any category whose
     * material list the config returns as null.
     */
    private static final Map<AuctionCategory, List<Material>> CATEGORY_MATERIALS = MaterialCategorizer.getDefaults();

    // ── Entry points ───────────────────────────────────────────────────────────

    public static void open(Player player, AuctionHousePlugin plugin) {
        openInternal(player, plugin, null, 0);
    }

    public static void openMaterials(Player player, AuctionHousePlugin plugin, AuctionCategory category) {
        openInternal(player, plugin, category, 0);
    }

    public static void openMaterialsPage(Player player, AuctionHousePlugin plugin, AuctionCategory category,
            int page) {
        openInternal(player, plugin, category, page);
    }

    /**
     * Page numbers are zero-based; the requested page is stored first and replaced by the clamped
     * value once the page count is known.
     */
    private static void openInternal(Player player, AuctionHousePlugin plugin, AuctionCategory category, int page) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig gc = plugin.getGuiConfigManager().get("buy-order-browse");
        int[] listingSlots = gc.getListingSlots();
        // With no listing slots configured, 45 is used only for page arithmetic; buildMaterialMode
        // then has no slots to place items in.
        int itemsPerPage = listingSlots.length > 0 ? listingSlots.length : 45;

        BuyOrderBrowseGuiHolder holder = new BuyOrderBrowseGuiHolder(category);
        holder.setPage(page);

        String catDisplayName = category != null ? config.getCategoryDisplayName(category) : null;
        String title = category == null ? gc.getTitle()
                : gc.getTitle(Map.of("%category%", catDisplayName != null ? catDisplayName : ""));
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), title);
        holder.setInventory(inv);

        gc.fillEmpty(inv);

        if (category == null) {
            buildCategoryMode(inv, config, listingSlots);
            int backSlot = gc.getItemSlot("back");
            if (backSlot >= 0) inv.setItem(backSlot, gc.getItem("back"));
        } else {
            // A null from the config means no custom list, so the default categorizer list is
            // used, or an empty list when the category has no defaults.
            List<Material> materials = config.getBrowseCategoryMaterials(category.name());
            if (materials == null) {
                materials = CATEGORY_MATERIALS.getOrDefault(category, Collections.emptyList());
            }
            // The exact list shown is kept on the holder, so click lookups index the same list
            // even if config differs from the defaults.
            holder.setResolvedMaterials(materials);
            // Example: 100 materials with 45 per page gives ceil(100 / 45) = 3 pages, so a
            // requested page 5 is clamped to 2; an empty list still yields one page and page 0.
            int totalPages = Math.max(1, (int) Math.ceil((double) materials.size() / itemsPerPage));
            if (page >= totalPages)
                page = totalPages - 1;
            if (page < 0)
                page = 0;
            holder.setPage(page);

            buildMaterialMode(inv, config, materials, page, itemsPerPage, listingSlots);
            buildMaterialNavBar(inv, gc, page, totalPages, materials.size());
        }

        gc.fillNavBar(inv);
        player.openInventory(inv);
    }

    // ── Category mode ──────────────────────────────────────────────────────────

    // Inventory slots used for the category icons in category mode
    private static final int[] CATEGORY_SLOTS = {11, 13, 15, 19, 21, 23, 25, 29, 31, 33};

    /** Get the category for a given inventory slot in category mode. */
    public static AuctionCategory getCategoryAtSlot(int slot, AuctionConfig config) {
        List<AuctionCategory> categories = config.getEnabledCategories();
        for (int i = 0; i < categories.size() && i < CATEGORY_SLOTS.length; i++) {
            if (CATEGORY_SLOTS[i] == slot) {
                return categories.get(i);
            }
        }
        return null;
    }

    private static void buildCategoryMode(Inventory inv, AuctionConfig config, int[] listingSlots) {
        List<AuctionCategory> categories = config.getEnabledCategories();

        for (int i = 0; i < categories.size() && i < CATEGORY_SLOTS.length; i++) {
            AuctionCategory cat = categories.get(i);
            Material icon = config.getCategoryIcon(cat.name());
            // A configured icon of CHEST is treated as no custom icon, and the category's own
            // default icon is shown.
            if (icon == Material.CHEST)
                icon = cat.getIcon(); // fallback to default icon

            // The count is resolved the same way as in material mode, so it matches how many
            // materials the category will list.
            List<Material> catMaterials = config.getBrowseCategoryMaterials(cat.name());
            if (catMaterials == null) {
                catMaterials = CATEGORY_MATERIALS.getOrDefault(cat, Collections.emptyList());
            }
            int count = catMaterials.size();
            String displayName = config.getCategoryDisplayName(cat);

            ItemStack item = new ItemStack(icon);
            ItemUtil.editMeta(item, meta -> {
                meta.setDisplayName(Messages.get("gui-buyorder-browse-category-name", "{category}", displayName));
                meta.setLore(Arrays.asList(
                        Messages.get("gui-buyorder-browse-category-lore", "{category}", displayName),
                        Messages.get("gui-buyorder-browse-category-count", "{count}", String.valueOf(count))));
            });

            inv.setItem(CATEGORY_SLOTS[i], item);
        }
    }

    // ── Material mode ──────────────────────────────────────────────────────────

    private static void buildMaterialMode(Inventory inv, AuctionConfig config, List<Material> materials, int page, int itemsPerPage,
            int[] listingSlots) {
        // Example: with 45 slots per page, page 2 covers materials 90 up to 134, cut short at the
        // end of the list.
        int start = page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, materials.size());

        for (int i = start; i < end; i++) {
            Material mat = materials.get(i);
            ItemStack item = new ItemStack(mat);
            ItemUtil.editMeta(item, meta -> {
                meta.setDisplayName(Messages.get("gui-buyorder-browse-material-name", "{item}",
                        formatMaterialName(mat)));
                meta.setLore(Arrays.asList(
                        Messages.get("gui-buyorder-browse-material-lore")));
            });
            int idx = i - start;
            // idx is the position within the page and maps to the configured listing slots in
            // order; materials with no matching slot are not placed.
            if (idx < listingSlots.length) inv.setItem(listingSlots[idx], item);
        }
    }

    private static void buildMaterialNavBar(Inventory inv, GuiConfig gc, int page, int totalPages, int totalMaterials) {
        // The page shown to players is one-based, so internal page 0 appears as page 1 of
        // max_page.
        Map<String, String> pagePlaceholders = Map.of("%page%", String.valueOf(page + 1), "%max_page%",
                String.valueOf(totalPages), "%total_materials%",
                String.valueOf(totalMaterials));

        // The previous button appears only after the first page and the next button only before
        // the last, so a single page shows neither.
        if (page > 0) {
            int prevSlot = gc.getItemSlot("prev-page");
            if (prevSlot >= 0) inv.setItem(prevSlot, gc.getItem("prev-page"));
        }
        int pageInfoSlot = gc.getItemSlot("page-info");
        if (pageInfoSlot >= 0) inv.setItem(pageInfoSlot, gc.getItem("page-info", pagePlaceholders));
        if (page < totalPages - 1) {
            int nextSlot = gc.getItemSlot("next-page");
            if (nextSlot >= 0) inv.setItem(nextSlot, gc.getItem("next-page"));
        }
        int catSelectSlot = gc.getItemSlot("category-select");
        if (catSelectSlot >= 0) inv.setItem(catSelectSlot, gc.getItem("category-select"));
        int backSlot = gc.getItemSlot("back");
        if (backSlot >= 0) inv.setItem(backSlot, gc.getItem("back"));
    }

    // ── Slot lookups ───────────────────────────────────────────────────────────

    /** Get the material at a given inventory slot in material mode. */
    public static Material getMaterialAtPage(List<Material> materials, int slot, int page, AuctionHousePlugin plugin) {
        GuiConfig gc = plugin.getGuiConfigManager().get("buy-order-browse");
        int[] listingSlots = gc.getListingSlots();
        int itemsPerPage = listingSlots.length > 0 ? listingSlots.length : 45;
        int listingIndex = -1;
        for (int i = 0; i < listingSlots.length; i++) {
            if (listingSlots[i] == slot) { listingIndex = i; break; }
        }
        if (listingIndex < 0) return null;
        if (materials == null)
            return null;
        int index = page * itemsPerPage + listingIndex;
        if (index >= materials.size())
            return null;
        return materials.get(index);
    }

    /** Legacy overload — uses hardcoded 45 items per page. */
    @Deprecated
    public static Material getMaterialAtPage(List<Material> materials, int slot, int page) {
        if (materials == null || slot < 0 || slot >= 45)
            return null;
        int index = page * 45 + slot;
        if (index >= materials.size())
            return null;
        return materials.get(index);
    }

    /** Get the material at a given inventory slot (category's default list). */
    public static Material getMaterialAt(AuctionCategory category, int slot) {
        List<Material> materials = CATEGORY_MATERIALS.getOrDefault(category, Collections.emptyList());
        if (slot >= 0 && slot < materials.size()) {
            return materials.get(slot);
        }
        return null;
    }

    /**
     * Get the category for a given inventory slot (before a category is selected).
     */
    public static AuctionCategory getCategoryAt(int slot, AuctionConfig config) {
        // The slot number is used directly as an index into the enabled categories, not mapped
        // through CATEGORY_SLOTS as getCategoryAtSlot does.
        List<AuctionCategory> categories = config.getEnabledCategories();
        if (slot >= 0 && slot < categories.size()) {
            return categories.get(slot);
        }
        return null;
    }

    /**
     * These slot getters read the same config entries buildMaterialNavBar and openInternal place,
     * so click checks agree with the drawn layout.
     */
    public static int getSlotPrev(AuctionHousePlugin plugin) {
        return plugin.getGuiConfigManager().get("buy-order-browse").getItemSlot("prev-page");
    }

    public static int getSlotNext(AuctionHousePlugin plugin) {
        return plugin.getGuiConfigManager().get("buy-order-browse").getItemSlot("next-page");
    }

    public static int getSlotCategories(AuctionHousePlugin plugin) {
        return plugin.getGuiConfigManager().get("buy-order-browse").getItemSlot("category-select");
    }

    public static int getSlotBack(AuctionHousePlugin plugin) {
        return plugin.getGuiConfigManager().get("buy-order-browse").getItemSlot("back");
    }

    /**
     * The deprecated getters return fixed slot numbers and do not consult the GUI config.
     */
    @Deprecated
    public static int getSlotPrev() {
        return 45;
    }

    @Deprecated
    public static int getSlotNext() {
        return 47;
    }

    @Deprecated
    public static int getSlotCategories() {
        return 49;
    }

    @Deprecated
    public static int getSlotBack() {
        return 53;
    }

    // ── Nav item helpers ───────────────────────────────────────────────────────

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
     * Convert a Material to a human-readable display name.
     */
    public static String formatMaterialName(Material mat) {
        return ItemNameUtil.formatMaterialName(mat);
    }
}
