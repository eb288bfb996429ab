/*
 * Opens a 54-slot inventory that shows each material name from the config's "blacklist" string
 * list as an item, followed by a drop hint and a back button. Names are upper-cased and resolved
 * with Material.valueOf, and those that match no material are skipped. Background filling uses the
 * "admin-dashboard" GuiConfig.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.util.ItemUtil;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Opens a view of the blacklist config list.
 */
public class BlacklistGui {

    public static Component getTitle() {
        return Messages.comp("blacklist-gui-title");
    }

    /**
     * Uses the same message key as getTitle, returned as plain text instead of a Component.
     */
    public static String getTitleString() {
        return Messages.get("blacklist-gui-title");
    }

    public static void open(Player player, AuctionHousePlugin plugin) {
        GuiConfig gc = plugin.getGuiConfigManager().get("admin-dashboard");
        BlacklistGuiHolder holder = new BlacklistGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 54, getTitle());
        holder.setInventory(inv);

        // Fill background
        gc.fillEmpty(inv);

        // Show blacklisted items
        List<String> blacklist = plugin.getConfig().getStringList("blacklist");
        // Counts only materials actually placed, so skipped names leave no gaps.
        int slot = 0;
        for (String matName : blacklist) {
            // At most 45 materials are shown, which keeps the bottom row free.
            if (slot >= 45) break; // leave bottom row for nav
            try {
                // valueOf throws IllegalArgumentException for an unknown name, such as a typo, and
                // the catch below skips it.
                Material mat = Material.valueOf(matName.toUpperCase());
                ItemStack item = new ItemStack(mat);
                ItemUtil.editMeta(item, meta -> {
                    // The display name uses the name as written in the config, not the upper-cased
                    // form.
                    meta.setDisplayName(Messages.get("blacklist-item-name", "{material}", matName));
                    meta.setLore(List.of(Messages.get("blacklist-item-lore")));
                });
                inv.setItem(slot++, item);
            } catch (IllegalArgumentException ignored) {}
        }

        // Drop hint
        if (slot < 45) {
            ItemStack hint = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
            ItemUtil.editMeta(hint, meta -> {
                meta.setDisplayName(Messages.get("blacklist-drop-hint-name"));
                meta.setLore(List.of(Messages.get("blacklist-drop-hint-lore")));
            });
            // The hint takes the first free slot after the materials, and only when one remains in
            // the top 45.
            inv.setItem(slot, hint);
        }

        // Back button
        ItemStack back = new ItemStack(Material.SPECTRAL_ARROW);
        ItemUtil.editMeta(back, meta -> meta.setDisplayName(Messages.get("blacklist-nav-back")));
        // Slot 49 is the middle of the bottom row.
        inv.setItem(49, back);

        player.openInventory(inv);
    }
}
