/*
 * Opens the configurable "category-browser" menu, with an all-categories button, a back button and
 * one icon per enabled category. Up to 14 categories are centred across two seven-slot rows. Any
 * configured item with a negative slot is left out.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.AuctionCategory;
import com.miveria.util.ItemUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Opens a GUI showing all enabled auction house categories,
 * plus an "All Categories" button and a back button.
 */
public class CategoryGui {

    private CategoryGui() {}

    public static void open(Player player, AuctionHousePlugin plugin) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig gc = plugin.getGuiConfigManager().get("category-browser");

        CategoryGuiHolder holder = new CategoryGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle());
        holder.setInventory(inv);

        gc.fillEmpty(inv);

        // All Categories button
        int allSlot = gc.getItemSlot("all-categories");
        // A negative slot means the layout does not place the button, so it is skipped.
        if (allSlot >= 0) inv.setItem(allSlot, gc.getItem("all-categories"));

        // Enabled categories
        List<AuctionCategory> categories = config.getEnabledCategories();

        // Place category buttons in a centered layout (rows 1-2, centered)
        int[] row1Slots = {10, 11, 12, 13, 14, 15, 16};
        int[] row2Slots = {19, 20, 21, 22, 23, 24, 25};

        // The first row centres its icons. With 3 categories, the offset is (7 - 3) / 2 = 2, so
        // they land in slots 12, 13 and 14.
        int row1Count = Math.min(categories.size(), 7);
        int row1Offset = (7 - row1Count) / 2;

        // Only 14 slots exist across the two rows, so enabled categories past the fourteenth are
        // not shown.
        for (int i = 0; i < categories.size() && i < 14; i++) {
            AuctionCategory cat = categories.get(i);
            Material icon = config.getCategoryIcon(cat.name());
            // A CHEST from config is replaced by the category enum's own icon.
            if (icon == Material.CHEST) icon = cat.getIcon(); // fallback

            String displayName = config.getCategoryDisplayName(cat);

            ItemStack iconItem = new ItemStack(icon);
            ItemUtil.editMeta(iconItem, meta -> {
                meta.setDisplayName(Messages.get(
                    "gui-category-name", "{category}", displayName));
                meta.setLore(List.of(Messages.get(
                    "gui-category-click", "{category}", displayName)));
            });

            if (i < 7) {
                inv.setItem(row1Slots[row1Offset + i], iconItem);
            } else {
                int row2Index = i - 7;
                // The second row is centred on its own count. With 10 categories, the count is 3
                // and the offset is 2, so category index 7 goes to slot 21.
                int row2Count = Math.min(categories.size() - 7, 7);
                int row2Offset = (7 - row2Count) / 2;
                inv.setItem(row2Slots[row2Offset + row2Index], iconItem);
            }
        }

        // Back button
        int backSlot = gc.getItemSlot("back");
        if (backSlot >= 0) inv.setItem(backSlot, gc.getItem("back"));

        player.openInventory(inv);
    }
}
