/*
 * Builds a 54-slot chest editor that lists the materials assigned to one browse category, 36 per
 * page, above a bottom row of add, reset, info and navigation controls. The material list comes
 * from a config override when one exists and otherwise from MaterialCategorizer defaults. The add,
 * remove and reset helpers write the category's list under gui.buyorder-browse.categories, save
 * the plugin config and then reload AuctionConfig, so the next open or getEditableMaterials call
 * sees the change. The holder records the category and the clamped page for later click handling.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.Messages;
import com.miveria.model.AuctionCategory;
import com.miveria.util.ItemUtil;
import com.miveria.util.MaterialCategorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Opens a GUI for editing which materials belong to a buy order browse category.
 */
public class CategoryEditorGui {

    private static final int INV_SIZE = 54;
    /**
     * The material grid takes the top four rows, slots 0 to 35, so the controls below start at
     * slot 36.
     */
    private static final int ITEMS_PER_PAGE = 36; // slots 0-35: materials

    // Bottom row controls
    public static final int SLOT_ADD = 36;         // Lime concrete - add material
    public static final int SLOT_RESET = 38;       // TNT - reset to defaults
    public static final int SLOT_CAT_INFO = 40;    // Category icon (info)
    public static final int SLOT_REMOVE_MODE = 42;

    // Navigation
    public static final int SLOT_PREV_CAT = 45;
    public static final int SLOT_PREV_PAGE = 46;
    public static final int SLOT_PAGE_INFO = 47;
    public static final int SLOT_NEXT_PAGE = 48;
    public static final int SLOT_NEXT_CAT = 49;
    public static final int SLOT_BACK = 53;

    private CategoryEditorGui() {}

    /**
     * Open the category editor for a specific browse category.
     */
    public static void open(Player player, AuctionHousePlugin plugin,
                            AuctionCategory category, int page) {
        AuctionConfig config = plugin.getAuctionConfig();
        // The holder must exist before the inventory because Bukkit ties the inventory to its
        // holder at creation. The inventory is then handed back so the holder can return it.
        CategoryEditorGuiHolder holder = new CategoryEditorGuiHolder(category, page);
        Inventory inv = Bukkit.createInventory(holder, INV_SIZE,
            CategoryEditorGuiHolder.getTitle());
        holder.setInventory(inv);

        // Background filler
        ItemStack filler = makeFiller(Material.BLACK_STAINED_GLASS_PANE);
        // Every slot gets a pane first. Controls that are not placed later, such as previous page
        // on the first page, stay as filler.
        for (int i = 0; i < INV_SIZE; i++) {
            inv.setItem(i, filler);
        }

        // Get current materials (from config or defaults)
        List<Material> materials = getEditableMaterials(plugin, category);
        // Worked examples: 37 materials give ceil(37/36) = 2 pages. 0 materials give max(1, 0) = 1
        // page, so an empty category still shows one page.
        int totalPages = Math.max(1, (int) Math.ceil(materials.size() / (double) ITEMS_PER_PAGE));
        // An out-of-range request is clamped, for example page 5 of 2 becomes page 1. The lower
        // bound runs second, so a category with one page always ends on page 0.
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;
        // The holder is updated after clamping, so it stores the page actually shown rather than
        // the one requested.
        holder.setPage(page);

        // Fill material items
        int start = page * ITEMS_PER_PAGE;
        // The last page may be partial: with 40 materials, page 1 covers indexes 36 to 39.
        int end = Math.min(start + ITEMS_PER_PAGE, materials.size());
        for (int i = start; i < end; i++) {
            Material mat = materials.get(i);
            ItemStack item = new ItemStack(mat);
            ItemUtil.editMeta(item, meta -> {
                meta.setDisplayName(Messages.get("cat-editor-material-name",
                    "{item}", BuyOrderBrowseGui.formatMaterialName(mat)));
                meta.setLore(Arrays.asList(Messages.get("cat-editor-remove-lore")));
            });
            // This maps the list index to a grid slot. On page 1, start is 36, so material index
            // 40 goes to slot 4.
            inv.setItem(i - start, item);
        }

        // Add button
        ItemStack addBtn = new ItemStack(Material.LIME_CONCRETE);
        ItemUtil.editMeta(addBtn, meta -> {
            meta.setDisplayName(Messages.get("cat-editor-add-name"));
            meta.setLore(splitLore(Messages.get("cat-editor-add-lore")));
        });
        inv.setItem(SLOT_ADD, addBtn);

        // Reset button
        ItemStack resetBtn = new ItemStack(Material.TNT);
        ItemUtil.editMeta(resetBtn, meta -> {
            meta.setDisplayName(Messages.get("cat-editor-reset-name"));
            meta.setLore(splitLore(Messages.get("cat-editor-reset-lore")));
        });
        inv.setItem(SLOT_RESET, resetBtn);

        // Category info
        Material catIcon = config.getCategoryIcon(category.name());
        // A CHEST result from config is replaced by the category's own icon.
        if (catIcon == Material.CHEST) catIcon = category.getIcon();
        ItemStack catInfo = new ItemStack(catIcon);
        String catName = config.getCategoryDisplayName(category);
        // An effectively final copy is needed because the lambda below cannot capture the
        // reassigned page variable.
        int displayPage = page + 1;
        ItemUtil.editMeta(catInfo, meta -> {
            meta.setDisplayName(Messages.get("cat-editor-cat-name", "{category}", catName));
            meta.setLore(Arrays.asList(
                Messages.get("cat-editor-materials-lore", "{count}", String.valueOf(materials.size())),
                Messages.get("cat-editor-page-lore", "{page}", displayPage + "/" + totalPages)));
        });
        inv.setItem(SLOT_CAT_INFO, catInfo);

        // Category navigation
        List<AuctionCategory> allCats = config.getEnabledCategories();
        // indexOf gives -1 for a category missing from the enabled list. Then no previous button
        // appears, and if the list is not empty the next button points at the first enabled
        // category.
        int catIdx = allCats.indexOf(category);
        if (catIdx > 0) {
            inv.setItem(SLOT_PREV_CAT, makeNav(Material.ENDER_PEARL,
                Messages.get("cat-editor-prev-cat", "{category}",
                    config.getCategoryDisplayName(allCats.get(catIdx - 1)))));
        }
        // The last enabled category gets no next-category button, and its slot keeps the filler
        // pane.
        if (catIdx < allCats.size() - 1) {
            inv.setItem(SLOT_NEXT_CAT, makeNav(Material.ENDER_PEARL,
                Messages.get("cat-editor-next-cat", "{category}",
                    config.getCategoryDisplayName(allCats.get(catIdx + 1)))));
        }

        // Page navigation
        if (page > 0) inv.setItem(SLOT_PREV_PAGE, makeNav(Material.ARROW,
            Messages.get("cat-editor-prev-page")));
        if (page < totalPages - 1) inv.setItem(SLOT_NEXT_PAGE, makeNav(Material.ARROW,
            Messages.get("cat-editor-next-page")));
        // The page indicator is always placed and shows the clamped page, one-based.
        inv.setItem(SLOT_PAGE_INFO, makeNav(Material.NETHER_STAR,
            Messages.get("cat-editor-page-info", "{page}", (page + 1) + "/" + totalPages)));

        // Back
        inv.setItem(SLOT_BACK, makeNav(Material.SPECTRAL_ARROW,
            Messages.get("cat-editor-back")));

        player.openInventory(inv);
    }

    /**
     * Get current editable materials for a category.
     * Returns config-overridden list if set, otherwise hardcoded defaults.
     */
    public static List<Material> getEditableMaterials(AuctionHousePlugin plugin,
                                                       AuctionCategory category) {
        // A non-null result means an override exists. It is copied into a new ArrayList so callers
        // can mutate it without touching the config's list.
        List<Material> fromConfig = plugin.getAuctionConfig()
            .getBrowseCategoryMaterials(category.name());
        if (fromConfig != null) {
            return new ArrayList<>(fromConfig);
        }
        // Start from hardcoded defaults
        List<Material> defaults = MaterialCategorizer.getDefaults()
            .getOrDefault(category, Collections.emptyList());
        // Defaults are copied too. An unknown category yields an empty, mutable list rather than
        // null.
        return new ArrayList<>(defaults);
    }

    /**
     * Add a material to a category and persist to config.
     * @return true if added, false if already present
     */
    public static boolean addMaterial(AuctionHousePlugin plugin,
                                       AuctionCategory category, Material material) {
        List<Material> current = getEditableMaterials(plugin, category);
        // A duplicate returns false without writing anything. The first successful add on a
        // category with no override saves the full default list plus the new material.
        if (current.contains(material)) return false;
        current.add(material);
        saveMaterialList(plugin, category, current);
        return true;
    }

    /**
     * Remove a material from a category and persist to config.
     * @return true if removed, false if not found
     */
    public static boolean removeMaterial(AuctionHousePlugin plugin,
                                          AuctionCategory category, Material material) {
        List<Material> current = getEditableMaterials(plugin, category);
        // List.remove(Object) drops only the first match. If nothing matched, the config is left
        // as it was.
        if (!current.remove(material)) return false;
        saveMaterialList(plugin, category, current);
        return true;
    }

    /**
     * Reset a category to plugin defaults (remove config override).
     */
    public static void resetToDefaults(AuctionHousePlugin plugin, AuctionCategory category) {
        // Setting the path to null removes the override key. The save and reload then follow the
        // same order as saveMaterialList.
        plugin.getConfig().set("gui.buyorder-browse.categories." + category.name(), null);
        plugin.saveConfig();
        plugin.getAuctionConfig().reload();
    }

    private static void saveMaterialList(AuctionHousePlugin plugin,
                                          AuctionCategory category,
                                          List<Material> materials) {
        // Materials are stored by enum name, such as STONE, so the config holds plain strings.
        List<String> names = materials.stream()
            .map(Material::name)
            .collect(Collectors.toList());
        plugin.getConfig().set("gui.buyorder-browse.categories." + category.name(), names);
        plugin.saveConfig();
        // The reload comes after the save so that AuctionConfig reads the list just written.
        plugin.getAuctionConfig().reload();
    }

    private static List<String> splitLore(String loreLine) {
        if (loreLine == null || loreLine.isEmpty()) return List.of();
        // The regex matches either a literal backslash followed by n, as often typed in message
        // files, or a real newline. Each piece becomes one lore line.
        return List.of(loreLine.split("\\\\n|\\n"));
    }

    private static ItemStack makeFiller(Material mat) {
        ItemStack item = new ItemStack(mat);
        // A single-space name makes the pane show no visible label when hovered.
        ItemUtil.editMeta(item, meta -> meta.setDisplayName(" "));
        return item;
    }

    private static ItemStack makeNav(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemUtil.editMeta(item, meta -> meta.setDisplayName(name));
        return item;
    }
}
