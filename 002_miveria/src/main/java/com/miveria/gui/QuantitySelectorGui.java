package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.Auction;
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

/**
 * Quantity picker shown when a buyer clicks a multi-item auction.
 *
 * <p>Layout and all visible text are sourced from {@link GuiConfig} so operators can
 * rebrand or translate the menu without touching code.
 */
public class QuantitySelectorGui {

    /**
     * Static helpers only, so no instances are created.
     */
    private QuantitySelectorGui() {}

    /** Open a quantity selector for {@code auction} targeted at {@code buyer}. */
    public static void open(Player buyer, AuctionHousePlugin plugin, Auction auction) {
        AuctionConfig     config = plugin.getAuctionConfig();
        GuiConfig         gc     = plugin.getGuiConfigManager().get("quantity-selector");
        Map<String, String> titlePh = Map.of("%item%", auction.getItemName());
        // The holder keeps the auction id and the quantity available when the menu opened, so
        // later clicks can be checked against that count.
        QuantitySelectorGuiHolder holder = new QuantitySelectorGuiHolder(auction.getId(), auction.getQuantity());
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle(titlePh));
        // The holder must exist before createInventory, so its back-reference is set only once the
        // inventory exists.
        holder.setInventory(inv);

        gc.fillEmpty(inv);

        BigDecimal totalPrice = auction.getPrecisePrice();
        int        totalQty   = auction.getQuantity();
        // The per-item price comes from the listing total, e.g. a total of 100 for 4 items gives
        // 25 each when the division is exact.
        BigDecimal unitPrice  = MoneyUtil.unitPrice(totalPrice, totalQty);

        Map<String, String> ph = new HashMap<>();
        ph.put("%item_name%",   auction.getItemName());
        ph.put("%unit_price%",  config.formatCurrency(unitPrice));
        ph.put("%available%",   String.valueOf(totalQty));
        ph.put("%total_price%", config.formatCurrency(totalPrice));

        // Preview item — full auction stack, capped at this item's max stack size for display.
        int previewSlot = gc.getItemSlot("item-preview");
        // A negative slot means the GUI config has no preview slot, so no preview is placed.
        if (previewSlot >= 0) {
            ItemStack preview = auction.getItem().clone();
            // A stack can't show more than its max stack size, e.g. 200 items of a 64-stack
            // material display as 64.
            preview.setAmount(Math.min(totalQty, preview.getMaxStackSize()));
            inv.setItem(previewSlot, preview);
        }

        // Buy-N shortcut buttons — only shown once the requested qty is available.
        placeBuyButton(inv, gc, "buy-1",  1,  totalQty, unitPrice, ph, config);
        // Each button is placed only if it has a slot and enough stock, so small auctions show
        // only some of the buttons.
        placeBuyButton(inv, gc, "buy-16", 16, totalQty, unitPrice, ph, config);
        placeBuyButton(inv, gc, "buy-64", 64, totalQty, unitPrice, ph, config);

        // Buy-All always present — its "qty" is the live remaining quantity so the
        // matching cost line is also live.
        place(inv, gc.getItemSlot("buy-all"),
                gc.getItem("buy-all", ph, null,
                        Messages.get("qty-selector-buy-all", "{qty}", String.valueOf(totalQty)),
                        buyLore(totalQty, totalPrice, config),
                        null));

        // Custom quantity button. Always present.
        place(inv, gc.getItemSlot("custom"),
                gc.getItem("custom", ph, null,
                        Messages.get("qty-selector-custom-button"),
                        List.of(Messages.get("qty-selector-custom-lore")),
                        null));

        // Cancel
        place(inv, gc.getItemSlot("cancel"),
                gc.getItem("cancel", ph));

        // Opened last so the player never sees a half-filled menu.
        buyer.openInventory(inv);
    }

    /**
     * Map a slot click on the quantity picker to a purchase quantity.
     * Returns -1 for non-actionable slots, 0 for Cancel, {@link #SLOT_CUSTOM_SENTINEL}
     * for Custom, or a positive int.
     */
    public static int slotToQuantity(int slot, int maxQuantity, AuctionHousePlugin plugin) {
        // Slots are read from config on every click, so they match what open() placed with the
        // same config.
        GuiConfig gc = plugin.getGuiConfigManager().get("quantity-selector");
        if (slot == gc.getItemSlot("buy-1"))   return 1;
        // Matches placeBuyButton, which hides Buy-16 below 16 available; a click on its slot then
        // does nothing (-1).
        if (slot == gc.getItemSlot("buy-16"))  return maxQuantity >= 16 ? 16 : -1;
        if (slot == gc.getItemSlot("buy-64"))  return maxQuantity >= 64 ? 64 : -1;
        // Buy-All takes the holder's snapshot quantity, not the live auction count.
        if (slot == gc.getItemSlot("buy-all")) return maxQuantity;
        if (slot == gc.getItemSlot("custom"))  return SLOT_CUSTOM_SENTINEL;
        if (slot == gc.getItemSlot("cancel"))  return 0;
        return -1;
    }

    /** Sentinel returned by {@link #slotToQuantity} when the player chose "Custom". */
    public static final int SLOT_CUSTOM_SENTINEL = -2;

    /** @deprecated Use the config-aware overload {@link #slotToQuantity(int, int, AuctionHousePlugin)}. */
    @Deprecated
    public static int slotToQuantity(int slot, int maxQuantity) {
        // Fixed slot layout used only by this older overload; it ignores the GUI config and has no
        // Cancel slot.
        return switch (slot) {
            case 1 -> 1;
            case 3 -> maxQuantity >= 16 ? 16 : -1;
            case 4 -> SLOT_CUSTOM_SENTINEL;
            case 5 -> maxQuantity >= 64 ? 64 : -1;
            case 7 -> maxQuantity;
            default -> -1;
        };
    }

    /* ------------------------------------------------------------------ */

    private static void placeBuyButton(Inventory inv, GuiConfig gc, String key,
                                       int qty, int totalQty,
                                       BigDecimal unitPrice,
                                       Map<String, String> ph, AuctionConfig config) {
        int slot = gc.getItemSlot(key);
        if (slot < 0) return;
        // Hidden when fewer than qty items remain, e.g. Buy-64 on a 40-item auction.
        if (totalQty < qty) return; // only show when available
        // Rounding is applied after multiplying, so rounding of the unit price isn't repeated per
        // item, e.g. 2.5 x 16 = 40.
        BigDecimal cost = MoneyUtil.round(unitPrice.multiply(BigDecimal.valueOf(qty)));
        place(inv, slot,
                gc.getItem(key, ph, null,
                        Messages.get("qty-selector-buy-n", "{qty}", String.valueOf(qty)),
                        buyLore(qty, cost, config),
                        null));
    }

    /** Builds the two-line lore for a buy-N button: quantity + cost. */
    private static List<String> buyLore(int qty, BigDecimal cost,
                                        AuctionConfig config) {
        List<String> lore = new ArrayList<>();
        lore.add(Messages.get("qty-selector-quantity-lore", "{qty}", String.valueOf(qty)));
        lore.add(Messages.get("qty-selector-cost-lore", "{cost}", config.formatCurrency(cost)));
        return lore;
    }

    private static void place(Inventory inv, int slot, ItemStack item) {
        // Skips buttons with no configured slot (slot < 0) or no item from config.
        if (slot >= 0 && item != null) inv.setItem(slot, item);
    }
}
