/*
 * Builds the three 54-slot views of the material browser: the category picker, one category's
 * default materials, and the custom items list. Each view gets a fresh MaterialBrowserGuiHolder
 * that records the mode, the edited category, the browsed category or custom flag, and the clamped
 * page. Every view fills all slots with filler first and then overwrites only the slots it uses.
 * buildContextSet supplies the material names already blacklisted or already in the edited
 * category, which drive the counts and the highlight. The public lookups getCategoryAtSlot,
 * getCustomItemsSlot and getMaterialAt repeat the builders' slot arithmetic, so a layout change
 * must be made in both places.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.Messages;
import com.miveria.model.AuctionCategory;
import com.miveria.util.ItemUtil;
import com.miveria.util.MaterialCategorizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Category picker GUI for browsing Minecraft materials.
 * Players first choose a category, then browse materials within it.
 * Used for blacklist editing and category editing.
 *
 * Inventory layout (6 rows = 54 slots):
 *
 * Category view:
 *   All slots: dark filler
 *   Slots 10-33 (CATEGORY_SLOTS): one icon per category, then the Custom Items button
 *   Slots 36-44: Yellow separator bar
 *   Slot 53: Back
 *
 * Item view:
 *   Slots 0-44: materials for the selected category
 *   Slot 45: Previous page, Slot 47: Page info, Slot 49: Next page, Slot 53: Back to categories
 */
public class MaterialBrowserGui {
    /**
     * Six rows of nine. Every loop that fills the whole inventory, and every slot constant below,
     * assumes this size.
     */
    private static final int INV_SIZE = 54;
    /**
     * Item views use slots 0 to 44, the top five rows, so a slot in that range maps straight to an
     * offset in the list; the bottom row holds navigation.
     */
    public static final int ITEMS_PER_PAGE = 45;

    // Navigation slots for item view
    public static final int SLOT_PREV = 45;
    public static final int SLOT_INFO = 47;
    public static final int SLOT_NEXT = 49;

    /**
     * Used by all three views, with the matbrowser-back label in the picker and
     * matbrowser-back-categories in the item views.
     */
    public static final int SLOT_BACK = 53;

    /**
     * Category slot positions in the 54-slot inventory.
     * Maps each AuctionCategory (by ordinal) to its GUI slot.
     */
    public static final int[] CATEGORY_SLOTS = {
            10, 12, 14, 16, 19, 21, 23, 25, 29, 31, 33
    };

    /**
     * Message-key fragments are matched to categories by position in AuctionCategory.values(), so
     * reordering either the enum or this array changes which name and description each icon gets.
     * The array has ten entries against eleven in CATEGORY_SLOTS.
     */
    private static final String[] CATEGORY_KEYS = {
            "blocks", "tools", "weapons", "armor", "food",
            "potions", "redstone", "decoration", "mobdrops", "misc"
    };

    private MaterialBrowserGui() {
    }

    /**
     * Opens the category picker GUI.
     */
    public static void open(Player player, AuctionHousePlugin plugin,
                            MaterialBrowserGuiHolder.Mode mode,
                            AuctionCategory editorCategory,
                            int page) {
        // The holder starts at page 0 with no selected category and the custom flag unset, so
        // isShowingCategories reports true for this inventory.
        MaterialBrowserGuiHolder holder = new MaterialBrowserGuiHolder(mode, editorCategory, 0);
        Inventory inv = Bukkit.createInventory(holder, INV_SIZE, Messages.comp("gui-material-browser-categories"));
        // The holder must point back at its inventory before the inventory is shown, because
        // getInventory returns this field.
        holder.setInventory(inv);

        // Fill all slots with dark border
        ItemStack filler = makeFiller(Material.BLACK_STAINED_GLASS_PANE);
        // Filler goes in first, so every slot the later steps leave alone shows a blank pane.
        for (int i = 0; i < INV_SIZE; i++)
            inv.setItem(i, filler);

        // Yellow separator bar (slots 36-44)
        ItemStack sep = makeFiller(Material.YELLOW_STAINED_GLASS_PANE);
        for (int i = 36; i <= 44; i++)
            inv.setItem(i, sep);

        // Get context set for initial count display
        Set<String> contextSet = buildContextSet(plugin, mode, editorCategory);

        // Categories are paired with CATEGORY_SLOTS and CATEGORY_KEYS by index. getCategoryAtSlot
        // uses the same pairing to read clicks back.
        AuctionCategory[] categories = AuctionCategory.values();
        Map<AuctionCategory, List<Material>> defaults = MaterialCategorizer.getDefaults();

        // Place category icons
        for (int i = 0; i < categories.length && i < CATEGORY_SLOTS.length && i < CATEGORY_KEYS.length; i++) {
            AuctionCategory cat = categories[i];
            String key = CATEGORY_KEYS[i];
            // A category missing from the defaults map shows a count of zero instead of failing.
            List<Material> catMats = defaults.getOrDefault(cat, Collections.emptyList());
            int count = catMats.size();
            int contextCount = 0;
            // Only this category's default materials are tested against the context set. For
            // example, if two of its defaults are blacklisted, the icon reports 2.
            for (Material m : catMats) {
                if (contextSet.contains(m.name()))
                    contextCount++;
            }

            ItemStack item = new ItemStack(cat.getIcon());
            // Copied to a final local because the lambda below cannot capture contextCount, which
            // the loop reassigns.
            final int finalContextCount = contextCount;
            final String nameKey = "matbrowser-cat-" + key + "-name";
            final String descKey = "matbrowser-cat-" + key + "-desc";
            ItemUtil.editMeta(item, meta -> {
                meta.displayName(toComponent(Messages.get(nameKey)));
                List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
                lore.add(toComponent(Messages.get(descKey)));
                lore.add(toComponent(Messages.get("matbrowser-cat-count", "{count}", String.valueOf(count))));
                // The context line appears only when at least one material matches. Its wording
                // follows the mode: "blacklisted" in BLACKLIST mode, "added" otherwise.
                if (finalContextCount > 0) {
                    String contextKey = (mode == MaterialBrowserGuiHolder.Mode.BLACKLIST)
                            ? "matbrowser-cat-blacklisted"
                            : "matbrowser-cat-added";
                    lore.add(toComponent(Messages.get(contextKey, "{count}", String.valueOf(finalContextCount))));
                }
                // The blank line separates the counts from the click hint.
                lore.add(net.kyori.adventure.text.Component.empty());
                lore.add(toComponent(Messages.get("matbrowser-cat-click")));
                meta.lore(lore);
            });
            inv.setItem(CATEGORY_SLOTS[i], item);
        }

        // Custom Items button (next slot after categories)
        int customSlot = categories.length < CATEGORY_SLOTS.length
                ? CATEGORY_SLOTS[categories.length]
                : 33;
        // With n categories the Custom Items button sits at CATEGORY_SLOTS[n], falling back to 33;
        // getCustomItemsSlot applies the same rule. Its counts come from
        // MaterialCategorizer.getCustomItems rather than the defaults map.
        List<Material> customMats = MaterialCategorizer.getCustomItems();
        int customCount = customMats.size();
        int customContextCount = 0;
        for (Material m : customMats) {
            if (contextSet.contains(m.name()))
                customContextCount++;
        }
        final int finalCustomContextCount = customContextCount;
        ItemStack customBtn = new ItemStack(Material.COMMAND_BLOCK);
        ItemUtil.editMeta(customBtn, meta -> {
            meta.displayName(toComponent(Messages.get("matbrowser-cat-custom-name")));
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            lore.add(toComponent(Messages.get("matbrowser-cat-custom-desc")));
            lore.add(toComponent(Messages.get("matbrowser-cat-count", "{count}", String.valueOf(customCount))));
            if (finalCustomContextCount > 0) {
                String ctxKey = (mode == MaterialBrowserGuiHolder.Mode.BLACKLIST)
                        ? "matbrowser-cat-blacklisted"
                        : "matbrowser-cat-added";
                lore.add(toComponent(Messages.get(ctxKey, "{count}", String.valueOf(finalCustomContextCount))));
            }
            lore.add(net.kyori.adventure.text.Component.empty());
            lore.add(toComponent(Messages.get("matbrowser-cat-click")));
            meta.lore(lore);
        });
        inv.setItem(customSlot, customBtn);

        // Back arrow (slot 53)
        ItemStack back = new ItemStack(Material.SPECTRAL_ARROW);
        ItemUtil.editMeta(back, meta -> meta.displayName(toComponent(Messages.get("matbrowser-back"))));
        inv.setItem(SLOT_BACK, back);

        player.openInventory(inv);
    }

    /**
     * Opens item view for a specific category.
     */
    public static void openMaterials(Player player, AuctionHousePlugin plugin,
                                     MaterialBrowserGuiHolder.Mode mode,
                                     AuctionCategory editorCategory,
                                     AuctionCategory browseCategory,
                                     int page) {
        // The list comes from the built-in defaults for browseCategory, while in editor mode the
        // context set may come from configured materials, so the "added" marks can cover fewer or
        // other materials than the defaults.
        List<Material> materials = MaterialCategorizer.getDefaults().getOrDefault(browseCategory, Collections.emptyList());
        // The page count rounds up and is at least 1. With 100 materials it is ceil(100/45) = 3; a
        // requested page of 5 clamps to 2 and -1 clamps to 0. An empty category still shows page 1
        // of 1.
        int totalPages = Math.max(1, (int) Math.ceil((double) materials.size() / ITEMS_PER_PAGE));
        if (page >= totalPages)
            page = totalPages - 1;
        if (page < 0)
            page = 0;

        // The holder stores the clamped page, so click handling computes indexes with the same
        // page that was drawn.
        MaterialBrowserGuiHolder holder = new MaterialBrowserGuiHolder(
                mode, editorCategory, browseCategory, page);

        String catName = plugin.getAuctionConfig().getCategoryDisplayName(browseCategory);
        Inventory inv = Bukkit.createInventory(holder, INV_SIZE,
                Messages.comp("gui-material-browser-items", "{category}", catName));
        holder.setInventory(inv);

        // Fill with dark border
        ItemStack filler = makeFiller(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = 0; i < INV_SIZE; i++)
            inv.setItem(i, filler);

        // Build lookup set for blacklist/category context checks
        Set<String> contextSet = buildContextSet(plugin, mode, editorCategory);

        // Populate material block (slots 0-44)
        int start = page * ITEMS_PER_PAGE;
        // end caps the last page. For page 2 of 100 materials, start is 90 and end is 100, which
        // fills slots 0 to 9 and leaves 10 to 44 as filler.
        int end = Math.min(start + ITEMS_PER_PAGE, materials.size());

        for (int i = start; i < end; i++) {
            Material mat = materials.get(i);
            // Matching is by exact enum name, so a config entry only marks a material when it
            // equals that uppercase name.
            boolean added = contextSet.contains(mat.name());

            ItemStack item = new ItemStack(mat);
            ItemUtil.editMeta(item, m -> {
                m.displayName(toComponent(Messages.get("material-browser-material-name", "{item}", formatName(mat))));

                if (added) {
                    m.lore(List.of(
                            toComponent(Messages.get("matbrowser-already-added"))));
                    // An enchantment with its listing hidden gives the item a glint and no
                    // enchantment line, which marks materials already in the set.
                    m.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
                    m.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
                } else {
                    m.lore(List.of(
                            toComponent(Messages.get("matbrowser-click-add"))));
                }
            });
            // The slot is the material's offset within the page, the inverse of the index
            // arithmetic in getMaterialAt.
            inv.setItem(i - start, item);
        }

        // Navigation controls (bottom row)
        final int p = page;
        // An effectively final copy is needed because a lambda below captures it, while page
        // itself is reassigned by the clamp.
        if (page > 0) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemUtil.editMeta(prev, m -> m.displayName(toComponent(Messages.get("material-browser-prev"))));
            inv.setItem(SLOT_PREV, prev);
        }

        ItemStack info = new ItemStack(Material.NETHER_STAR);
        ItemUtil.editMeta(info, m -> m
                .displayName(toComponent(Messages.get("material-browser-page-info", "{page}", (p + 1) + "/" + totalPages))));
        inv.setItem(SLOT_INFO, info);

        // Next appears only when a later page exists, and previous only when the page is above 0,
        // so a one-page view shows just the info star.
        if (page < totalPages - 1) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemUtil.editMeta(next, m -> m.displayName(toComponent(Messages.get("material-browser-next"))));
            inv.setItem(SLOT_NEXT, next);
        }

        // Back to categories (slot 53)
        ItemStack back = new ItemStack(Material.SPECTRAL_ARROW);
        ItemUtil.editMeta(back, m -> m.displayName(toComponent(Messages.get("matbrowser-back-categories"))));
        inv.setItem(SLOT_BACK, back);

        player.openInventory(inv);
    }

    /**
     * Build the lookup set for blacklist or category context.
     */
    private static Set<String> buildContextSet(AuctionHousePlugin plugin,
                                               MaterialBrowserGuiHolder.Mode mode,
                                               AuctionCategory editorCategory) {
        // The set is rebuilt from config on every call, so each redraw reflects the current lists.
        Set<String> set = new HashSet<>();
        // Any other case, including CATEGORY_EDITOR with a null editorCategory, returns an empty
        // set, so no counts or highlights appear.
        if (mode == MaterialBrowserGuiHolder.Mode.BLACKLIST) {
            // Blacklist entries are taken as written; only entries that equal a Material enum name
            // can ever match.
            set.addAll(plugin.getConfig().getStringList("blacklist"));
        } else if (mode == MaterialBrowserGuiHolder.Mode.CATEGORY_EDITOR && editorCategory != null) {
            // Configured materials for the edited category take priority. The built-in defaults
            // stand in only when the config returns null.
            List<Material> catMats = plugin.getAuctionConfig().getBrowseCategoryMaterials(editorCategory.name());
            if (catMats == null) {
                catMats = MaterialCategorizer.getDefaults().getOrDefault(editorCategory, Collections.emptyList());
            }
            for (Material m : catMats)
                set.add(m.name());
        }
        return set;
    }

    /**
     * Opens item view for custom items (items not in built-in categories).
     */
    public static void openCustomItems(Player player, AuctionHousePlugin plugin,
            MaterialBrowserGuiHolder.Mode mode,
            AuctionCategory editorCategory,
            int page) {
        List<Material> customItems = MaterialCategorizer.getCustomItems();
        int totalPages = Math.max(1, (int) Math.ceil((double) customItems.size() / ITEMS_PER_PAGE));
        if (page >= totalPages)
            page = totalPages - 1;
        if (page < 0)
            page = 0;

        // selectedCategory is null here, so the custom flag set next is what keeps
        // isShowingCategories false for this view.
        MaterialBrowserGuiHolder holder = new MaterialBrowserGuiHolder(
                mode, editorCategory, null, page);
        holder.setShowingCustomItems(true);

        Inventory inv = Bukkit.createInventory(holder, INV_SIZE,
                Messages.comp("gui-material-browser-items", "{category}", "Custom Items"));
        holder.setInventory(inv);

        ItemStack filler = makeFiller(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = 0; i < INV_SIZE; i++)
            inv.setItem(i, filler);

        // The same context rules apply, so custom materials already blacklisted or already in the
        // edited category are highlighted.
        Set<String> contextSet = buildContextSet(plugin, mode, editorCategory);

        int start = page * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, customItems.size());

        for (int i = start; i < end; i++) {
            Material mat = customItems.get(i);
            boolean added = contextSet.contains(mat.name());

            ItemStack item = new ItemStack(mat);
            ItemUtil.editMeta(item, m -> {
                m.displayName(toComponent(Messages.get("material-browser-material-name", "{item}", formatName(mat))));

                if (added) {
                    m.lore(List.of(toComponent(Messages.get("matbrowser-already-added"))));
                    m.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
                    m.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
                } else {
                    m.lore(List.of(toComponent(Messages.get("matbrowser-click-add"))));
                }
            });
            inv.setItem(i - start, item);
        }

        final int p = page;
        if (page > 0) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemUtil.editMeta(prev, m -> m.displayName(toComponent(Messages.get("material-browser-prev"))));
            inv.setItem(SLOT_PREV, prev);
        }

        ItemStack info = new ItemStack(Material.NETHER_STAR);
        ItemUtil.editMeta(info, m -> m
                .displayName(toComponent(Messages.get("material-browser-page-info", "{page}", (p + 1) + "/" + totalPages))));
        inv.setItem(SLOT_INFO, info);

        if (page < totalPages - 1) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemUtil.editMeta(next, m -> m.displayName(toComponent(Messages.get("material-browser-next"))));
            inv.setItem(SLOT_NEXT, next);
        }

        ItemStack back = new ItemStack(Material.SPECTRAL_ARROW);
        ItemUtil.editMeta(back, m -> m.displayName(toComponent(Messages.get("matbrowser-back-categories"))));
        inv.setItem(SLOT_BACK, back);

        player.openInventory(inv);
    }

    /**
     * Get the slot number for the custom items button.
     */
    public static int getCustomItemsSlot() {
        int catCount = AuctionCategory.values().length;
        // This must agree with the slot chosen in open: the CATEGORY_SLOTS entry at index n for n
        // categories, or 33 when the array has no slot left.
        return catCount < CATEGORY_SLOTS.length ? CATEGORY_SLOTS[catCount] : 33;
    }

    /**
     * Get the custom items list.
     */
    public static List<Material> getCustomItemsList() {
        return MaterialCategorizer.getCustomItems();
    }

    /**
     * Determine which category was clicked from the slot number.
     * Returns null if the slot holds no category.
     */
    public static AuctionCategory getCategoryAtSlot(int slot) {
        AuctionCategory[] cats = AuctionCategory.values();
        // Index i in CATEGORY_SLOTS stands for values()[i]. Filler, separator and navigation slots
        // match no entry and return null.
        for (int i = 0; i < cats.length && i < CATEGORY_SLOTS.length; i++) {
            if (CATEGORY_SLOTS[i] == slot)
                return cats[i];
        }
        return null;
    }

    /**
     * Determine which material was clicked from the slot number.
     * Pass the material list for the current category/custom items.
     */
    public static Material getMaterialAt(int slot, int page, List<Material> materials) {
        // Only slots 0 to 44 map to materials. For example, page 2, slot 3 gives index 2*45+3 =
        // 93; a null list or an index past its end returns null.
        if (slot < 0 || slot >= ITEMS_PER_PAGE)
            return null;
        int index = page * ITEMS_PER_PAGE + slot;
        if (materials == null || index >= materials.size())
            return null;
        return materials.get(index);
    }

    /**
     * Get the materials for a specific category.
     */
    public static List<Material> getMaterialsForCategory(AuctionCategory category) {
        // This is the same defaults lookup that openMaterials lists from, so click indexes line up
        // with what was drawn.
        return MaterialCategorizer.getDefaults().getOrDefault(category, Collections.emptyList());
    }

    /**
     * Formats a Material name for display (e.g., "DIAMOND_PICKAXE" -> "Diamond
     * Pickaxe").
     */
    public static String formatName(Material mat) {
        // The first letter of each underscore-separated word is uppercased and the rest stays
        // lowercase, so NETHERITE_INGOT becomes "Netherite Ingot".
        String[] parts = mat.name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!sb.isEmpty())
                sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1));
        }
        return sb.toString();
    }

    private static ItemStack makeFiller(Material mat) {
        ItemStack item = new ItemStack(mat);
        // A single-space name makes the pane's tooltip show nothing in place of the material name.
        ItemUtil.editMeta(item, m -> m.displayName(toComponent(" ")));
        return item;
    }

    private static net.kyori.adventure.text.Component toComponent(String text) {
        // Converts section-sign colour codes into a component and turns italics off, since the
        // client otherwise renders custom names and lore in italics.
        return LegacyComponentSerializer.legacySection().deserialize(text)
                .decoration(TextDecoration.ITALIC, false);
    }
}
