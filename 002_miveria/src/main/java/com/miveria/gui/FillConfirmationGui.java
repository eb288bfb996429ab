/*
 * Opens a configurable confirmation menu before a player sells items into a buy order. It computes
 * gross earnings, applies the sales tax when enabled and a positive rate is set, and shows the net
 * result on a preview item and on the confirm button. The order id, quantity, unit price,
 * material, return page and buyer are frozen in the holder when the menu opens. confirmSlot and
 * cancelSlot read the same config, so click handling can find the buttons.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.BuyOrder;
import com.miveria.util.MoneyUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Opens a GUI showing fill quantity and earnings before executing a sell.
 * Preview item is built with full player-facing lore (buyer name, quantity,
 * earnings) and placed in the item-preview slot.
 */
public class FillConfirmationGui {

    public static final String GUI_NAME = "fill-confirmation";

    private FillConfirmationGui() {}

    /**
     * Reads the configured slot on every call, so it matches the layout used by open. A negative
     * value means open placed no confirm button.
     */
    public static int confirmSlot(AuctionHousePlugin plugin) {
        return plugin.getGuiConfigManager().get(GUI_NAME).getItemSlot("confirm");
    }

    public static int cancelSlot(AuctionHousePlugin plugin) {
        return plugin.getGuiConfigManager().get(GUI_NAME).getItemSlot("cancel");
    }

    public static void open(Player player, AuctionHousePlugin plugin, BuyOrder order,
                            int fillQty, int returnPage) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig gc = plugin.getGuiConfigManager().get(GUI_NAME);

        // The configured title is used when present, and the message entry serves as the fallback.
        String title = gc.getTitle(null, Messages.get("fill-confirm-gui-title"));
        // A missing buyer name is shown as "Unknown" and stored that way in the holder.
        String buyerName = order.getBuyerName() != null ? order.getBuyerName() : "Unknown";

        // The unit price is captured now, so the holder keeps the price shown in this menu even if
        // the order changes before confirmation.
        FillConfirmationGuiHolder holder = new FillConfirmationGuiHolder(
            order.getId(), fillQty, order.getUnitPrice(),
            order.getItemType(), returnPage, buyerName);
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), title);
        holder.setInventory(inv);

        gc.fillEmpty(inv, config.getFillerMaterial("auction-house", player));

        // Calculate earnings from sale
        BigDecimal unitPrice = order.getUnitPrice();
        // For example, a unit price of 2.50 and a quantity of 10 give 25.00 before MoneyUtil
        // rounds it.
        BigDecimal totalEarnings = MoneyUtil.round(
            unitPrice.multiply(BigDecimal.valueOf(fillQty)));

        // Apply sales tax
        BigDecimal taxRate = BigDecimal.valueOf(config.getSalesTax());
        // Tax applies only when it is switched on and the rate is above zero. Otherwise the tax is
        // ZERO and no tax line is added.
        boolean taxEnabled = config.isTaxEnabled()
            && taxRate.compareTo(BigDecimal.ZERO) > 0;
        BigDecimal tax = taxEnabled ? MoneyUtil.tax(totalEarnings, taxRate) : BigDecimal.ZERO;
        BigDecimal netEarnings = MoneyUtil.sellerReceives(totalEarnings, tax);

        // Build preview item with full lore
        ItemStack preview = new ItemStack(order.getItemType());
        // A quantity above the stack limit, such as 100 of a 64-stack material, shows a single
        // item. The lore still states the full quantity.
        if (fillQty <= preview.getMaxStackSize()) {
            preview.setAmount(fillQty);
        } else {
            preview.setAmount(1);
        }

        ItemMeta meta = preview.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>();
            // An empty first line separates the item's name from the details below.
            lore.add("");
            lore.add(Messages.get("fill-confirm-quantity", "{qty}", String.valueOf(fillQty)));
            lore.add(Messages.get("fill-confirm-unit-price", "{price}", config.formatCurrency(unitPrice)));
            lore.add(Messages.get("fill-confirm-total-earnings", "{price}", config.formatCurrency(netEarnings)));
            if (taxEnabled) {
                // The rate is turned into a percentage with one decimal, so 0.05 shows as "5.0".
                String taxRatePct = String.format("%.1f", config.getSalesTax() * 100.0);
                lore.add(Messages.get("sell-confirm-tax",
                    "{rate}", taxRatePct, "{tax}", config.formatCurrency(tax)));
            }
            lore.add(Messages.get("fill-confirm-buyer", "{buyer}", buyerName));
            meta.setLore(lore);
            preview.setItemMeta(meta);
        }
        // The preview is skipped if the layout gives no slot for it. The same happens when
        // getItemMeta returned null and the item has no lore.
        place(inv, gc.getItemSlot("item-preview"), preview);

        // Placeholders for the configured buttons
        Map<String, String> ph = new HashMap<>();
        // The raw enum name, such as DIAMOND_SWORD, is used here, not a formatted display name.
        ph.put("%item_name%", order.getItemType().name());
        ph.put("%amount%", String.valueOf(fillQty));
        ph.put("%price%", config.formatCurrency(netEarnings));
        ph.put("%unit_price%", config.formatCurrency(unitPrice));
        ph.put("%buyer%", buyerName);

        // The message-based name and a net-earnings lore line are passed along with the
        // placeholders for the configured confirm item.
        place(inv, gc.getItemSlot("confirm"), gc.getItem("confirm", ph, null,
            Messages.get("fill-confirm-button"),
            List.of(Messages.get("fill-confirm-total-earnings",
                "{price}", config.formatCurrency(netEarnings))),
            null));
        place(inv, gc.getItemSlot("cancel"), gc.getItem("cancel", ph, null,
            Messages.get("fill-confirm-cancel-button"), List.of(), null));

        player.openInventory(inv);
    }

    private static void place(Inventory inv, int slot, ItemStack item) {
        // A negative slot or a null item is ignored rather than passed to setItem.
        if (slot >= 0 && item != null) inv.setItem(slot, item);
    }
}
