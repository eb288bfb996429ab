package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.BuyOrder;
import com.miveria.util.ItemUtil;
import com.miveria.util.MoneyUtil;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TimeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * Sell wizard with a listing-type toggle, duration/demand display, price
 * suggestion, tax breakdown and confirm/cancel buttons.
 *
 * <p>All visible text is sourced from {@link GuiConfig} so operators can
 * re-skin or translate the screen without touching code. Slot positions come
 * from the GUI config; a few buttons fall back to hard-coded defaults when
 * no slot is configured.
 */
public class SellWizardGui {

    /** GUI config name. */
    public static final String GUI_NAME = "sell-wizard";

    /** Hard-coded fallback slot defaults (used when GuiConfig yields slot < 0). */
    private static final int DEF_TYPE_BUYNOW  = 10;
    /**
     * Used only when the GUI config gives no slot for these buttons.
     */
    private static final int DEF_TYPE_OPEN    = 12;
    private static final int DEF_SUGGEST      = 15;
    private static final int DEF_DEMAND       = 16;

    @Deprecated
    public static final int SLOT_TYPE_BLIND = 14;

    /* ── Slot lookups (resolve from GuiConfig with hard-coded fallback) ── */

    public static int typeBuyNowSlot(AuctionHousePlugin plugin) {
        return slotOr(plugin, "listing-type-buynow", DEF_TYPE_BUYNOW);
    }

    public static int typeAuctionSlot(AuctionHousePlugin plugin) {
        return slotOr(plugin, "listing-type-auction", DEF_TYPE_OPEN);
    }

    public static int suggestSlot(AuctionHousePlugin plugin) {
        return slotOr(plugin, "price-suggestion", DEF_SUGGEST);
    }

    /**
     * Returns the slot of the duration/demand button: the {@code auction-duration}
     * slot if configured, otherwise the {@code buy-order-demand} slot, otherwise
     * {@link #DEF_DEMAND}.
     */
    public static int demandSlot(AuctionHousePlugin plugin) {
        // Duration and demand share one slot: the duration slot wins, then the demand slot, then
        // the default 16.
        int dur = slotOr(plugin, "auction-duration", -1);
        return dur >= 0 ? dur : slotOr(plugin, "buy-order-demand", DEF_DEMAND);
    }

    private static int slotOr(AuctionHousePlugin plugin, String key, int fallback) {
        int s = plugin.getGuiConfigManager().get(GUI_NAME).getItemSlot(key);
        return s >= 0 ? s : fallback;
    }

    /**
     * Open the wizard for the given listing intent.
     *
     * @param player The selling player.
     * @param plugin Plugin instance (for config + currency formatting).
     * @param item   The item the player wants to list.
     * @param price  Posted price (starting bid for auctions).
     * @param amount Quantity being listed.
     */
    public static void open(Player player, AuctionHousePlugin plugin,
                            ItemStack item, BigDecimal price, int amount) {
        AuctionConfig config = plugin.getAuctionConfig();

        // Capture the material before handing off to the async task.
        Material itemType = item.getType();

        SellWizardGuiHolder holder = new SellWizardGuiHolder(item, price, amount);
        // Set before the async fetch so the first render already has a duration.
        holder.setAuctionDuration(config.getAuctionDefaultDuration());

        // Fetch suggested price + buy-order stats off the main thread, then open on the player's thread.
        SchedulerUtil.runAsync(plugin, () -> {
            // Average of the last 10 sales of this material; 0 or less means no suggestion.
            double suggested = plugin.getStorage().getAveragePriceLastN(
                    itemType.name(), 10);
            List<BuyOrder> orders = config.isModuleEnabled("buyorders")
                    ? plugin.getStorage().getBuyOrdersByMaterial(itemType)
                    : List.of();
            int orderCount = orders.size();
            // The best bid is the highest unit price among buy orders, or 0 when there are none.
            double bestBid = orders.isEmpty() ? 0.0
                    : orders.stream().mapToDouble(o -> o.getUnitPrice().doubleValue()).max().orElse(0.0);

            holder.setSuggestedPrice(suggested);
            holder.setBuyOrderCount(orderCount);
            holder.setBestBid(bestBid);

            // Rendering runs on the player's own thread; a player who logged out during the fetch
            // gets no menu.
            SchedulerUtil.runOnEntity(plugin, player, () -> {
                if (!player.isOnline()) return;
                renderAndOpen(player, plugin, holder);
            });
        });
    }

    /** Re-render and re-open the GUI for an existing holder. */
    public static void refresh(Player player, AuctionHousePlugin plugin,
                               SellWizardGuiHolder holder) {
        // Reuses the stats fetched at open, so the suggestion and demand are not refreshed here.
        renderAndOpen(player, plugin, holder);
    }

    /* ------------------------------------------------------------------ */
    /*  Internal rendering                                                 */
    /* ------------------------------------------------------------------ */

    private static void renderAndOpen(Player player, AuctionHousePlugin plugin,
                                      SellWizardGuiHolder holder) {
        AuctionConfig config = plugin.getAuctionConfig();
        GuiConfig     gc     = plugin.getGuiConfigManager().get(GUI_NAME);

        // A new inventory is built on each render, and the holder is pointed at it.
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(), gc.getTitle());
        holder.setInventory(inv);

        // Fill all empty slots with filler.
        gc.fillEmpty(inv);

        // Separator row in slots 36..44 (where the inventory has them), unless the material is AIR.
        Material sepMat = gc.getMaterial("separator.material", Material.YELLOW_STAINED_GLASS_PANE);
        if (sepMat != Material.AIR) {
            ItemStack separator = new ItemStack(sepMat);
            ItemUtil.editMeta(separator, m -> m.setDisplayName(" "));
            for (int s = 36; s <= 44 && s < inv.getSize(); s++) {
                inv.setItem(s, separator);
            }
        }

        BigDecimal price  = holder.getPrice();
        int        amount = holder.getAmount();

        Map<String, String> ph = new HashMap<>();
        ph.put("%item_name%", holder.getItem().getType().name());
        ph.put("%amount%", String.valueOf(amount));
        ph.put("%price%", config.formatCurrency(price));

        // ── item-preview ──────────────────────────────────────────────────
        int itemSlot = gc.getItemSlot("item-preview");
        if (itemSlot >= 0) {
            ItemStack preview = holder.getItem().clone();
            preview.setAmount(Math.min(amount, preview.getMaxStackSize()));

            // More than one stack shows a single item with a glint, e.g. 130 items of a 64-stack
            // material.
            if (amount > preview.getMaxStackSize()) {
                preview.setAmount(1);
                // Enchantment glint as overflow indicator.
                ItemUtil.editMeta(preview, m -> {
                    m.addEnchant(Enchantment.UNBREAKING, 1, true);
                    m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                });
            }

            ItemUtil.editMeta(preview, m -> {
                List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
                lore.add(Messages.get("gui-lore-divider"));
                if (amount > 1) {
                    lore.add(Messages.get("gui-quantity-lore", "{qty}", String.valueOf(amount)));
                }
                lore.add(Messages.get("sell-wizard-preview-price", "{price}", config.formatCurrency(price)));
                m.setLore(lore);
            });

            inv.setItem(itemSlot, preview);
        }

        // ── listing-type buttons ──────────────────────────────────────────
        SellWizardGuiHolder.ListingType currentType = holder.getListingType();

        // BUY_NOW button
        boolean isBuyNow = (currentType == SellWizardGuiHolder.ListingType.BUY_NOW);
        place(inv, typeBuyNowSlot(plugin),
                gc.getItem("listing-type-buynow", ph, null,
                        Messages.get("sell-wizard-type-buynow-name"),
                        splitLore(isBuyNow ? Messages.get("sell-wizard-type-buynow-lore-active")
                                            : Messages.get("sell-wizard-type-buynow-lore")),
                        isBuyNow));

        // AUCTION button — only when the auction listing type is allowed.
        if (config.isAuctionTypeAllowed()) {
            boolean isOpenAuction = (currentType == SellWizardGuiHolder.ListingType.OPEN_AUCTION);
            place(inv, typeAuctionSlot(plugin),
                    gc.getItem("listing-type-auction", ph, null,
                            Messages.get("sell-wizard-type-auction-name"),
                            splitLore(isOpenAuction ? Messages.get("sell-wizard-type-auction-lore-active")
                                                    : Messages.get("sell-wizard-type-auction-lore")),
                            isOpenAuction));
        }

        // ── price-suggestion ──────────────────────────────────────────────
        if (config.isModuleEnabled("price_suggestions")) {
            double suggested = holder.getSuggestedPrice();
            // A suggestion of 0 or less is shown as the "none" message instead of a price.
            String suggestText = suggested > 0
                    ? config.formatCurrency(BigDecimal.valueOf(suggested))
                    : Messages.get("sell-wizard-suggest-none");
            ph.put("%suggested%", suggestText);
            place(inv, suggestSlot(plugin),
                    gc.getItem("price-suggestion", ph, null,
                            Messages.get("sell-wizard-suggest-name"),
                            splitLore(Messages.get("sell-wizard-suggest-lore", "{price}", suggestText)),
                            null));
        }

        // ── duration / buy-order demand display ──────────────────────────
        boolean isAuctionMode = (currentType != SellWizardGuiHolder.ListingType.BUY_NOW);
        if (isAuctionMode) {
            String durationText = TimeUtil.formatDuration(holder.getAuctionDuration());
            ph.put("%duration%", durationText);
            place(inv, demandSlot(plugin),
                    gc.getItem("auction-duration", ph, null,
                            Messages.get("sell-wizard-duration-name"),
                            splitLore(Messages.get("sell-wizard-duration-lore", "{duration}", durationText)),
                            null));
        } else {
            int    orderCount = holder.getBuyOrderCount();
            double bestBid    = holder.getBestBid();
            // With no orders the best bid is shown as a dash instead of 0.
            String bestText   = orderCount > 0
                    ? config.formatCurrency(BigDecimal.valueOf(bestBid))
                    : "—";
            ph.put("%demand_count%", String.valueOf(orderCount));
            ph.put("%best_bid%", bestText);
            place(inv, demandSlot(plugin),
                    gc.getItem("buy-order-demand", ph, null,
                            Messages.get("sell-wizard-demand-name"),
                            splitLore(Messages.get("sell-wizard-demand-lore",
                                    "{count}", String.valueOf(orderCount), "{best}", bestText)),
                            null));
        }

        // ── tax-info ──────────────────────────────────────────────────────
        BigDecimal taxRate  = BigDecimal.valueOf(config.getSalesTax());
        // Tax applies only when tax is enabled and the rate is above zero, the same rule as the
        // confirmation screen.
        BigDecimal tax      = config.isTaxEnabled() && taxRate.compareTo(BigDecimal.ZERO) > 0
                ? MoneyUtil.tax(price, taxRate)
                : BigDecimal.ZERO;
        BigDecimal listingFee = MoneyUtil.of(config.getListingFee());
        BigDecimal profit   = MoneyUtil.sellerReceives(price, tax);

        ph.put("%tax%",      config.formatCurrency(tax));
        // Formatted with a percent sign, e.g. 0.05 gives "5.0%".
        ph.put("%rate%",     String.format("%.1f%%", config.getSalesTax() * 100.0));
        ph.put("%fee%",      config.formatCurrency(listingFee));
        ph.put("%receive%",  config.formatCurrency(profit));

        // Shown when tax is enabled, even at a zero rate, or when a listing fee exists.
        if (config.isTaxEnabled() || listingFee.compareTo(BigDecimal.ZERO) > 0) {
            place(inv, gc.getItemSlot("tax-info"),
                    gc.getItem("tax-info", ph, null,
                            Messages.get("sell-wizard-tax-name"),
                            splitLore(Messages.get("sell-wizard-tax-lore",
                                    "{tax}", config.formatCurrency(tax),
                                    "{rate}", String.format("%.1f%%", config.getSalesTax() * 100.0),
                                    "{fee}",  config.formatCurrency(listingFee))),
                            null));
        }

        // ── you-receive ───────────────────────────────────────────────────
        place(inv, gc.getItemSlot("you-receive"),
                gc.getItem("you-receive", ph, null,
                        Messages.get("sell-wizard-profit-name"),
                        splitLore(Messages.get("sell-wizard-profit-lore",
                                "{profit}", config.formatCurrency(profit))),
                        null));

        // ── confirm ───────────────────────────────────────────────────────
        place(inv, gc.getItemSlot("confirm"),
                gc.getItem("confirm", ph, null,
                        Messages.get("sell-wizard-confirm-name"),
                        splitLore(Messages.get("sell-wizard-confirm-lore",
                                "{price}", config.formatCurrency(price))),
                        null));

        // ── price-display ─────────────────────────────────────────────────
        // Shows the starting bid in auction mode, the price otherwise.
        place(inv, gc.getItemSlot("price-display"),
                gc.getItem("price-display", ph, null,
                        isAuctionMode
                            ? Messages.get("sell-wizard-starting-bid-name",
                                    "{price}", config.formatCurrency(price))
                            : Messages.get("sell-wizard-price-name",
                                    "{price}", config.formatCurrency(price)),
                        splitLore(Messages.get("sell-wizard-price-lore")),
                        null));

        // ── cancel ────────────────────────────────────────────────────────
        place(inv, gc.getItemSlot("cancel"),
                gc.getItem("cancel", ph, null,
                        Messages.get("sell-wizard-cancel-name"),
                        List.of(),
                        null));

        // The nav bar is filled after all buttons are placed.
        gc.fillNavBar(inv);

        player.openInventory(inv);
    }

    private static void place(Inventory inv, int slot, ItemStack item) {
        if (slot >= 0 && item != null) inv.setItem(slot, item);
    }

    /**
     * Splits a string that may contain embedded newline sequences
     * (either the two-character {@code \n} literal or an actual newline)
     * into a list of lore lines.
     *
     * @param loreLine The lore string, possibly containing one or more {@code \n} sequences.
     * @return A list of lore lines split at each {@code \n} sequence.
     */
    private static List<String> splitLore(String loreLine) {
        if (loreLine == null || loreLine.isEmpty()) return List.of();
        // Splits on the two-character backslash-n or a real newline, e.g. "a\nb" gives two lines;
        // split drops trailing empty lines.
        return List.of(loreLine.split("\\\\n|\\n"));
    }
}
