package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.util.MoneyUtil;

import java.math.BigDecimal;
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

/**
 * Confirmation prompt shown before a listing is created: the player sees
 * what they are about to list, the tax breakdown and their take-home profit.
 *
 * <p>Layout and all visible text are sourced from {@link GuiConfig} so operators can
 * re-skin or translate the screen without touching code.
 */
public class SellConfirmationGui {

    private SellConfirmationGui() {}

    /** Messages key for the default title. */
    public static final String TITLE_KEY = "sell-confirm-gui-title";

    /** GUI config name. */
    public static final String GUI_NAME = "sell-confirmation";

    /** Dynamic slot lookups — use these instead of hard-coded slot numbers. */
    public static int confirmSlot(AuctionHousePlugin plugin) {
        // Read from config on each call, so click handling follows the same slots open() used.
        return plugin.getGuiConfigManager().get(GUI_NAME).getItemSlot("confirm");
    }

    public static int cancelSlot(AuctionHousePlugin plugin) {
        return plugin.getGuiConfigManager().get(GUI_NAME).getItemSlot("cancel");
    }

    /**
     * Open the confirmation screen for the given listing intent.
     *
     * @param player The selling player.
     * @param plugin Plugin instance (for config + currency formatting).
     * @param item   The item the player wants to list; the holder keeps a copy.
     * @param price  Listing price.
     * @param amount Quantity being listed.
     */
    public static void open(Player player, AuctionHousePlugin plugin,
                            ItemStack item, BigDecimal price, int amount) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig     gc     = plugin.getGuiConfigManager().get(GUI_NAME);

        // Uses the Messages title when the GUI config sets none.
        String title = gc.getTitle(null, Messages.get(TITLE_KEY));

        // The holder clones the item, so the listing intent is fixed at this point.
        SellConfirmationGuiHolder holder = new SellConfirmationGuiHolder(item, price, amount);
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), title);
        holder.setInventory(inv);

        // Fill empty slots with the configured filler.
        gc.fillEmpty(inv, config.getFillerMaterial("auction-house", player));

        // Tax breakdown.
        BigDecimal taxRate = BigDecimal.valueOf(config.getSalesTax());
        // Tax applies only when tax is enabled and the rate is above zero; otherwise it is exactly
        // zero.
        BigDecimal tax =
                config.isTaxEnabled() && taxRate.compareTo(BigDecimal.ZERO) > 0
                        ? MoneyUtil.tax(price, taxRate)
                        : BigDecimal.ZERO;
        // Profit takes only the tax into account; the listing fee is shown on its own through
        // %fee%.
        BigDecimal profit = MoneyUtil.sellerReceives(price, tax);

        Map<String, String> ph = new HashMap<String, String>();
        ph.put("%item_name%", item.getType().name());
        ph.put("%amount%", String.valueOf(amount));
        ph.put("%price%", config.formatCurrency(price));
        ph.put("%tax%", config.formatCurrency(tax));
        ph.put("%fee%", config.formatCurrency(MoneyUtil.of(config.getListingFee())));
        ph.put("%profit%", config.formatCurrency(profit));

        // ── item-preview ─────────────────────────────────────────────────
        ItemStack preview = item.clone();
        // More than one stack can't be shown, so the preview falls back to a single item with a
        // glint.
        if (amount <= preview.getMaxStackSize()) {
            preview.setAmount(amount);
        } else {
            preview.setAmount(1);
        }
        ItemMeta previewMeta = preview.getItemMeta();
        if (previewMeta != null) {
            if (amount > preview.getMaxStackSize()) {
                // Enchantment glint marks a quantity larger than one stack.
                previewMeta.addEnchant(Enchantment.UNBREAKING, 1, true);
                previewMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            List<String> lore = previewMeta.hasLore()
                    ? new ArrayList<String>(previewMeta.getLore())
                    : new ArrayList<String>();
            // A blank line sets the sale details apart from the item's own lore.
            lore.add("");
            if (amount > 1) {
                lore.add(Messages.get("gui-quantity-lore",
                        "{qty}", String.valueOf(amount)));
            }
            lore.add(Messages.get("sell-confirm-total-price",
                    "{price}", config.formatCurrency(price)));
            if (amount > 1) {
                lore.add(Messages.get("sell-confirm-unit-price",
                        "{price}", config.formatCurrency(MoneyUtil.unitPrice(price, amount))));
            }
            // Same condition as the tax calculation, so tax lines appear only when a nonzero tax
            // was charged.
            if (config.isTaxEnabled() && taxRate.compareTo(BigDecimal.ZERO) > 0) {
                // The rate is shown as a percentage with one decimal, e.g. 0.05 gives "5.0".
                String taxRatePct = String.format("%.1f", config.getSalesTax() * 100.0);
                lore.add(Messages.get("sell-confirm-tax",
                        "{rate}", taxRatePct,
                        "{tax}",  config.formatCurrency(tax)));
                lore.add(Messages.get("sell-confirm-profit",
                        "{profit}", config.formatCurrency(profit)));
            }
            previewMeta.setLore(lore);
            preview.setItemMeta(previewMeta);
        }
        // place skips this when the preview has no configured slot.
        place(inv, gc.getItemSlot("item-preview"), preview);

        // ── confirm ──────────────────────────────────────────────────────
        place(inv, gc.getItemSlot("confirm"),
                gc.getItem("confirm", ph,
                        null,
                        Messages.get("sell-confirm-button"),
                        List.of(Messages.get("sell-confirm-total-price",
                                "{price}", config.formatCurrency(price))),
                        null));

        // ── cancel ───────────────────────────────────────────────────────
        place(inv, gc.getItemSlot("cancel"),
                gc.getItem("cancel", ph,
                        null,
                        Messages.get("sell-confirm-cancel-button"),
                        List.of(),
                        null));

        player.openInventory(inv);
    }

    private static void place(Inventory inv, int slot, ItemStack item) {
        if (slot >= 0 && item != null) inv.setItem(slot, item);
    }
}
