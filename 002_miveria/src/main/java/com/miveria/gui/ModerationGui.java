/*
 * Builds and opens an admin panel for one auction, sized, titled and decorated from the
 * "admin-moderation" GUI config, with the listing id and seller name substituted. A
 * ModerationGuiHolder is created first and carries the auction id, seller and return page; it is
 * tied to the inventory right after the inventory is created. Each button (force-cancel,
 * seller-info, warn, back) is placed only when its configured slot is non-negative, and the
 * inventory is then shown to the player.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.Auction;
import com.miveria.util.ItemNameUtil;
import com.miveria.util.ItemUtil;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class ModerationGui {

    /**
     * Open the admin moderation panel for the specified auction.
     *
     * @param player        the admin viewing the panel
     * @param plugin        the AuctionHousePlugin instance
     * @param auction       the auction being moderated
     * @param returnPage    the page to return to
     */
    public static void open(Player player, AuctionHousePlugin plugin, Auction auction, int returnPage) {
        // Players without the moderate permission get no panel and no message, because the method
        // simply returns.
        if (!player.hasPermission("auction.admin.moderate")) return;

        GuiConfig gc = plugin.getGuiConfigManager().get("admin-moderation");

        ItemNameUtil.getDisplayName(auction.getItem());
        ModerationGuiHolder holder = new ModerationGuiHolder(auction.getId(), auction.getSeller(), auction.getSellerName(), returnPage);
        Map<String, String> placeholders = Map.of(
                "%listing_id%", String.valueOf(auction.getId()),
                "%seller%", auction.getSellerName()
        );
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle(placeholders));
        // The inventory is created with the holder already passed in, so the holder can only
        // receive the inventory afterwards; until this call its getInventory returns null.
        holder.setInventory(inv);

        gc.fillEmpty(inv);

        int cancelSlot = gc.getItemSlot("force-cancel");
        if (cancelSlot >= 0) {
            inv.setItem(cancelSlot, gc.getItem("force-cancel"));
        }

        int sellerSlot = gc.getItemSlot("seller-info");
        if (sellerSlot >= 0) {
            ItemStack sellerHead = gc.getItem("seller-info", Map.of("%seller%", auction.getSellerName()));
            if (sellerHead != null) {
                // When the configured seller item exists, it is replaced by a player head skinned
                // to the seller's UUID, with its name and lore taken from the message file rather
                // than the GUI config.
                sellerHead = new ItemStack(Material.PLAYER_HEAD);
                ItemUtil.editMeta(sellerHead, meta -> {
                    if (meta instanceof SkullMeta skullMeta) {
                        skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(auction.getSeller()));
                    }
                    meta.setDisplayName(Messages.get("moderation-view-seller-name", "{seller}", auction.getSellerName()));
                    meta.setLore(splitLore(Messages.get("moderation-view-seller-lore",
                            "{seller}", auction.getSellerName())));
                });
            }
            inv.setItem(sellerSlot, sellerHead);
        }

        int warnSlot = gc.getItemSlot("warn");
        if (warnSlot >= 0) {
            inv.setItem(warnSlot, gc.getItem("warn"));
        }

        int backSlot = gc.getItemSlot("back");
        if (backSlot >= 0) {
            inv.setItem(backSlot, gc.getItem("back"));
        }

        player.openInventory(inv);
    }

    private static List<String> splitLore(String loreLine) {
        if (loreLine == null || loreLine.isEmpty()) return List.of();
        // The pattern splits on either a literal backslash followed by n or a real newline, so a
        // message written as "Seller: X\nClick" in a config string becomes two lore lines.
        return List.of(loreLine.split("\\\\n|\\n"));
    }

    private static String formatMaterialName(Material mat) {
        // Turns an enum constant into title case: DIAMOND_SWORD gives "Diamond Sword", because
        // each underscore-separated part has its first letter uppercased and the rest lowercased.
        String[] parts = mat.name().split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) sb.append(part.substring(1).toLowerCase());
        }
        return sb.toString();
    }
}
