/*
 * Shows the items stored inside an auctioned shulker box or bundle as copies in a configurable
 * "container-preview" menu. Bundle handling is enabled only if the server API has BundleMeta,
 * checked once when the class loads. extractContents reads a block-state container first and falls
 * back to bundle meta. A container holding only empty slots sends a message instead of opening a
 * menu. The holder keeps the page to return to.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.Auction;
import com.miveria.util.ItemNameUtil;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Opens a GUI showing the contents of a shulker box or bundle.
 */
public class ContainerPreviewGui {

    /**
     * Decided once at class load. It gates both the BUNDLE material check and every BundleMeta
     * use, so servers without the bundle API never reach those references.
     */
    private static final boolean BUNDLE_SUPPORT;

    static {
        boolean supported;
        try {
            Class.forName("org.bukkit.inventory.meta.BundleMeta");
            supported = true;
        } catch (ClassNotFoundException e) {
            supported = false;
        }
        BUNDLE_SUPPORT = supported;
    }

    public static void open(Player player, AuctionHousePlugin plugin, Auction auction, int returnPage) {
        ItemStack item = auction.getItem();
        if (item == null) return;

        ItemStack[] contents = extractContents(item);
        // Null means the item has no meta, or holds neither a container block state nor bundle
        // items, so nothing opens and nothing is sent.
        if (contents == null) return;

        boolean hasItems = false;
        // Shulker inventories report unused slots as null or AIR, so only a real item counts as
        // content.
        for (ItemStack s : contents) {
            if (s != null && s.getType() != Material.AIR) {
                hasItems = true;
                break;
            }
        }
        if (!hasItems) {
            Messages.sendMessage(player, "container-preview-empty");
            return;
        }

        String itemName = ItemNameUtil.getDisplayName(item);
        GuiConfig gc = plugin.getGuiConfigManager().get("container-preview");

        ContainerPreviewGuiHolder holder = new ContainerPreviewGuiHolder(returnPage);
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(),
            gc.getTitle(Map.of("%item_name%", itemName)));
        holder.setInventory(inv);

        gc.fillEmpty(inv);

        for (int i = 0; i < contents.length && i < 27; i++) {
            if (contents[i] != null && contents[i].getType() != Material.AIR) {
                // The GUI holds clones, so anything done to these slots does not reach the
                // auction's stored item. Only the first 27 entries are copied.
                inv.setItem(i, contents[i].clone());
            }
        }

        int backSlot = gc.getItemSlot("back");
        // The back button is placed after the contents, so if its configured slot is below 27 it
        // replaces whatever content was there.
        if (backSlot >= 0) inv.setItem(backSlot, gc.getItem("back"));

        player.openInventory(inv);
    }

    /**
     * Check if an item is a previewable container (shulker box or bundle).
     */
    public static boolean isPreviewable(ItemStack item) {
        if (item == null) return false;
        Material mat = item.getType();
        // A name match covers the plain shulker box and every coloured variant.
        if (mat.name().contains("SHULKER_BOX")) return true;
        if (BUNDLE_SUPPORT && mat == Material.BUNDLE) return true;
        return false;
    }

    private static ItemStack[] extractContents(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();

        // Shulker boxes keep their inventory in a BlockStateMeta whose block state is a Container.
        if (meta instanceof BlockStateMeta bsm) {
            if (bsm.getBlockState() instanceof Container container) {
                return container.getInventory().getContents();
            }
        }

        if (BUNDLE_SUPPORT) {
            return extractBundleContents(meta);
        }

        return null;
    }

    /**
     * Extracts bundle contents; returns null if the meta is not a bundle
     * or BundleMeta is unavailable.
     */
    private static ItemStack[] extractBundleContents(ItemMeta meta) {
        try {
            if (!(meta instanceof BundleMeta bundleMeta)) return null;
            return bundleMeta.getItems().toArray(new ItemStack[0]);
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

    private static String formatMaterialName(Material mat) {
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
