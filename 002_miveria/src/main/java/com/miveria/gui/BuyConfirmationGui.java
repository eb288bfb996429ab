/*
 * Builds and opens the inventory that confirms buying one auction listing, either all of it or a
 * partial quantity. open works out the quantity and total price, then places a preview item with
 * price and seller lore and the confirm and cancel buttons, all positioned by the buy-confirmation
 * GUI config. A BuyConfirmationGuiHolder carries the auction id, return page and requested
 * quantity with the inventory, so a later click can be matched to this view. confirmSlot and
 * cancelSlot read the same config slots that open uses for the two buttons.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.Auction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class BuyConfirmationGui {

    public static final String TITLE_KEY = "buy-confirm-gui-title";
    public static final String GUI_NAME = "buy-confirmation";

    private BuyConfirmationGui() {
    }

    /** Get confirm slot from config. */
    public static int confirmSlot(AuctionHousePlugin plugin) {
        return plugin.getGuiConfigManager().get(GUI_NAME).getItemSlot("confirm");
    }

    /** Get cancel slot from config. */
    public static int cancelSlot(AuctionHousePlugin plugin) {
        return plugin.getGuiConfigManager().get(GUI_NAME).getItemSlot("cancel");
    }

    /**
     * Shorthand for a full buyout: a quantity of 0 makes the overload below take the listing's
     * whole quantity at its full price.
     */
    public static void open(Player player, AuctionHousePlugin plugin, Auction auction, int returnPage) {
        open(player, plugin, auction, returnPage, 0);
    }

    /**
     * A quantity above 0 asks for that many units; 0 or less falls back to the listing's own
     * quantity.
     */
    public static void open(Player player, AuctionHousePlugin plugin, Auction auction, int returnPage, int quantity) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig gc = plugin.getGuiConfigManager().get(GUI_NAME);
        String title = gc.getTitle(null, Messages.get(TITLE_KEY));

        // Determine what we're buying
        int buyQty = (quantity > 0) ? quantity : auction.getQuantity();

        // The holder keeps the quantity as passed, so a full buyout is stored as 0, not as the
        // listing's size. The holder must exist before createInventory, which takes it as owner,
        // so the inventory is attached only afterwards.
        BuyConfirmationGuiHolder holder = new BuyConfirmationGuiHolder(auction.getId(), returnPage, quantity);
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), title);
        holder.setInventory(inv);

        // Fill empty slots
        gc.fillEmpty(inv, config.getFillerMaterial("auction-house", player));

        // Calculate totals based on buy quantity
        double totalPrice;
        // Pro-rating applies only to a partial request on a multi-unit listing. Example: price 100
        // for 4 units, quantity 3 gives a unit price of 25 and a total of 75; a quantity of 0, or
        // a single-unit listing, charges the full 100.
        if (quantity > 0 && auction.getQuantity() > 1) {
            // Pro-rated price for partial buy
            double unitPrice = auction.getPrice() / auction.getQuantity();
            totalPrice = unitPrice * buyQty;
        } else {
            // Buyout
            totalPrice = auction.getPrice();
        }

        // Item preview in item-preview slot
        ItemStack preview = auction.getItem().clone();
        // Example: buying 3 of an item whose stack holds 1 and stacks to 64 shows 3; buying 100
        // would pass the stack limit, so the preview shows 1.
        if (buyQty <= preview.getMaxStackSize()) {
            preview.setAmount(buyQty * preview.getAmount());
        } else {
            preview.setAmount(1); // more than one stack: show a single item
        }

        // Build info lore for preview
        ItemMeta previewMeta = preview.getItemMeta();
        if (previewMeta != null) {
            // Above one stack, a hidden enchantment gives the single preview item a glint, so it
            // still looks different from a one-item purchase.
            if (buyQty > preview.getMaxStackSize()) {
                previewMeta.addEnchant(Enchantment.UNBREAKING, 1, true);
                previewMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            // The item's existing lore is copied and kept, and the purchase details are appended
            // below a blank separator line.
            List<String> lore = previewMeta.hasLore() ? new ArrayList<>(previewMeta.getLore()) : new ArrayList<>();
            lore.add("");
            if (buyQty > 1) {
                lore.add(Messages.get("gui-quantity-lore", "{qty}", String.valueOf(buyQty)));
            }
            lore.add(Messages.get("buy-confirm-total-cost", "{price}", config.formatCurrency(totalPrice)));
            if (buyQty > 1) {
                // The unit price is derived from the total, so for a buyout it is the listing
                // price divided by the listing's quantity.
                double unitPrice = totalPrice / buyQty;
                lore.add(Messages.get("buy-confirm-unit-price", "{price}",
                        config.formatCurrency(unitPrice)));
            }
            lore.add(Messages.get("buy-confirm-seller", "{seller}",
                    Bukkit.getOfflinePlayer(auction.getSeller()).getName()));
            previewMeta.setLore(lore);
            preview.setItemMeta(previewMeta);
        }
        place(inv, gc.getItemSlot("item-preview"), preview);

        // Placeholders for the action buttons
        Map<String, String> ph = new HashMap<>();
        ph.put("%item_name%", auction.getItemName());
        ph.put("%amount%", String.valueOf(buyQty));
        ph.put("%price%", config.formatCurrency(totalPrice));
        ph.put("%seller%", String.valueOf(Bukkit.getOfflinePlayer(auction.getSeller()).getName()));

        // Confirm
        place(inv, gc.getItemSlot("confirm"), gc.getItem("confirm", ph, null,
                Messages.get("buy-confirm-button"),
                List.of(Messages.get("buy-confirm-total-cost", "{price}", config.formatCurrency(totalPrice))),
                null));

        // Cancel
        place(inv, gc.getItemSlot("cancel"), gc.getItem("cancel", ph, null,
                Messages.get("buy-confirm-cancel-button"),
                List.of(), null));

        player.openInventory(inv);
    }

    /**
     * A negative slot is skipped, so any button whose configured slot lookup returns a negative
     * number is left off the inventory.
     */
    private static void place(Inventory inv, int slot, ItemStack item) {
        if (slot >= 0 && item != null)
            inv.setItem(slot, item);
    }
}
