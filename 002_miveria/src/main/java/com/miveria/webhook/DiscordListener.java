/*
 * Turns four auction lifecycle events into Discord embed JSON and hands each one to the webhook
 * manager's queue; this class never sends anything itself. Each handler first asks the manager
 * whether its event key is enabled. It then reads the current auction config and fills the embed's
 * fields through shared static helpers for item names, quantities, relative timestamps and
 * enchantments. All handlers run at MONITOR priority. The listing, sale and cancel handlers skip
 * events that another listener has cancelled. Only the sale handler catches its own exceptions,
 * and it logs them as a warning.
 */
package com.miveria.webhook;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.event.AuctionBoughtEvent;
import com.miveria.event.AuctionCancelledEvent;
import com.miveria.event.AuctionCreatedEvent;
import com.miveria.event.AuctionExpiredEvent;
import com.miveria.model.Auction;
import com.miveria.util.ItemNameUtil;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps no state besides the plugin, from which it reads the auction config fresh on each event,
 * and the manager, which gates and queues each message.
 */
public class DiscordListener implements Listener {

    private final AuctionHousePlugin plugin;
    private final DiscordWebhookManager manager;

    public DiscordListener(AuctionHousePlugin plugin, DiscordWebhookManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    // ── New listing ───────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAuctionCreated(AuctionCreatedEvent event) {
        // Checked before any work, so no embed is built while webhooks are off or the
        // listing-created key is disabled; isEventEnabled needs both switches on.
        if (!manager.isEventEnabled("listing-created")) return;

        Auction a = event.getAuction();
        AuctionConfig config = plugin.getAuctionConfig();

        String item     = itemName(a.getItem());
        // The auction flag picks the label: true shows "Auction", anything else shows "Buy Now".
        String type     = a.isAuctionType() ? "Auction" : "Buy Now";

        DiscordEmbed embed = new DiscordEmbed()
                .title("\uD83D\uDCE6 New Listing")
                .color(0xFFAA00)
                .field("Item",    item,                                       true)
                .field("Seller",  a.getSellerName(),                          true)
                .field("Type",    type,                                       true)
                .field("Price",   config.formatCurrency(a.getPrice()),        true)
                .field("Quantity", qty(realQuantity(a)),                      true)
                .field("Expires", discordTimestamp(a.getExpiresAt()),         true)
                .footer(config.getDiscordFooterText())
                .timestampNow();

        // Add enchantments field if the item has any
        String enchants = formatEnchantments(a.getItem());
        // formatEnchantments returns null for a null item or an item with no enchantments, so the
        // field only appears when there is something to list. Passing false keeps it off the
        // inline row of short fields.
        if (enchants != null) {
            embed.field("Enchantments", enchants, false);
        }

        // Only queues the JSON; the manager's background thread posts it later, so the event
        // thread never waits on the network.
        manager.enqueue(embed.toJson());
    }

    // ── Sale completed ────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAuctionBought(AuctionBoughtEvent event) {
        if (!manager.isEventEnabled("sale")) return;
        // Building runs inside the try, so a failure while reading the auction or formatting is
        // logged rather than thrown out of the event handler.
        try {
            Auction a = event.getAuction();
            AuctionConfig config = plugin.getAuctionConfig();

            // A missing buyer or seller name shows as "Unknown" instead of null in the embed.
            String buyerName  = event.getBuyer() != null ? event.getBuyer().getName() : "Unknown";
            String sellerName = a.getSellerName() != null ? a.getSellerName() : "Unknown";
            String item       = itemName(a.getItem());
            double price      = a.getPrice();
            int    quantity   = realQuantity(a);

            // Show per-unit price when quantity > 1
            String priceDisplay;
            // The quantity > 1 guard also keeps the division away from zero. For example, price
            // 100 with quantity 4 shows formatCurrency(100), then on a new line "(" +
            // formatCurrency(25) + " each)".
            if (quantity > 1) {
                double unitPrice = price / quantity;
                priceDisplay = config.formatCurrency(price) + "\n(" + config.formatCurrency(unitPrice) + " each)";
            } else {
                priceDisplay = config.formatCurrency(price);
            }

            DiscordEmbed embed = new DiscordEmbed()
                    .title("\uD83D\uDCB0 Item Sold!")
                    .color(0x55FF55)
                    .field("Item",     item,            true)
                    .field("Quantity", qty(quantity),   true)
                    .field("Price",    priceDisplay,    true)
                    .field("Buyer",    buyerName,       true)
                    .field("Seller",   sellerName,      true)
                    .footer(config.getDiscordFooterText())
                    .timestampNow();

            manager.enqueue(embed.toJson());

        } catch (Exception e) {
            plugin.getLogger().warning("[Discord] Failed to build sale embed: " + e.getMessage());
        }
    }

    // ── Cancelled by seller / admin ───────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAuctionCancelled(AuctionCancelledEvent event) {
        if (!manager.isEventEnabled("cancelled")) return;

        Auction a = event.getAuction();
        AuctionConfig config = plugin.getAuctionConfig();

        // Detect admin (canceller is not the listing owner)
        boolean isAdmin = !a.getSeller().equals(event.getPlayer().getUniqueId());

        DiscordEmbed embed = new DiscordEmbed()
                .title("\u274C Listing Cancelled")
                .color(0xFF5555)
                .field("Item",         itemName(a.getItem()),                         true)
                .field("Quantity",     qty(realQuantity(a)),                          true)
                .field("Was Listed At", config.formatCurrency(a.getPrice()),          true)
                .field("Seller",       a.getSellerName(),                             true)
                .field("Cancelled By", event.getPlayer().getName() + (isAdmin ? " (Admin)" : ""), true)
                .footer(config.getDiscordFooterText())
                .timestampNow();

        manager.enqueue(embed.toJson());
    }

    // ── Expired ───────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAuctionExpired(AuctionExpiredEvent event) {
        // Unlike the other three handlers, this one has no ignoreCancelled, so it reports an
        // expiry even when another listener has cancelled the event.
        if (!manager.isEventEnabled("expired")) return;

        Auction a = event.getAuction();
        AuctionConfig config = plugin.getAuctionConfig();

        DiscordEmbed embed = new DiscordEmbed()
                .title("\u23F0 Listing Expired")
                .color(0xAAAAAA)
                .field("Item",     itemName(a.getItem()),                          true)
                .field("Quantity", qty(realQuantity(a)),                           true)
                .field("Price",    config.formatCurrency(a.getPrice()),            true)
                .field("Seller",   a.getSellerName(),                              true)
                .description("Item returned to seller's mailbox.")
                .footer(config.getDiscordFooterText())
                .timestampNow();

        manager.enqueue(embed.toJson());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String itemName(ItemStack itemStack) {
        // Passes the display name through DiscordEmbed.sanitize before it goes into any field, so
        // every handler formats item names the same way.
        return DiscordEmbed.sanitize(ItemNameUtil.getDisplayName(itemStack));
    }

    // ── Pure formatting helpers (package-private) ─────────────────────────────

    /**
     * Formats an upper-snake-case material name as title-case display text.
     * Examples:
     *   "DIAMOND_SWORD" → "Diamond Sword"
     *   "OAK_LOG"       → "Oak Log"
     *   "AIR"           → "Air"
     *   null            → "Unknown"
     */
    static String formatMaterial(String materialName) {
        if (materialName == null) return "Unknown";
        // Lower-cases first and capitalises only the first letter of each word later, so
        // "DIAMOND_SWORD" splits into "diamond" and "sword" before the capitals are applied.
        String[] parts = materialName.toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Skips the empty pieces left by doubled or leading underscores, so "NETHERITE__INGOT"
            // becomes "Netherite Ingot" with a single space.
            if (!part.isEmpty()) {
                if (!sb.isEmpty()) sb.append(' ');
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return sb.toString();
    }

    /** Formats a quantity as "x{n}". */
    static String qty(int quantity) {
        return "x" + quantity;
    }

    /**
     * Returns the real quantity for an auction. If the stored quantity is
     * 1 or less, falls back to {@code item.getAmount()} (at least 1).
     */
    private static int realQuantity(Auction a) {
        int q = a.getQuantity();
        // Worked cases: stored 1 with a 64-item stack gives 64, stored 5 gives 5 whatever the
        // stack size, and stored 0 with a null item returns 0 unchanged.
        if (q <= 1 && a.getItem() != null) {
            return Math.max(1, a.getItem().getAmount());
        }
        return q;
    }

    /**
     * Returns a Discord relative timestamp string ({@code <t:epochSecs:R>} → "in 3 hours").
     */
    static String discordTimestamp(long epochMillis) {
        // Integer division drops the leftover milliseconds, so 90500 ms becomes 90 seconds and
        // renders as "<t:90:R>".
        long epochSeconds = epochMillis / 1000L;
        return "<t:" + epochSeconds + ":R>";
    }

    /**
     * Returns a comma-separated list of enchantments on the item, or {@code null} if none.
     * Example: "Mending 1, Unbreaking 3"
     */
    private static String formatEnchantments(ItemStack item) {
        if (item == null) return null;
        Map<Enchantment, Integer> enchants = item.getEnchantments();
        // An empty map returns null rather than an empty string, which is what the listing handler
        // tests before adding the field.
        if (enchants.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        // Entries appear in the map's own iteration order, and each level is appended as a plain
        // integer.
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            // The separator goes before every entry except the first, so there is no trailing
            // comma.
            if (!sb.isEmpty()) sb.append(", ");
            // getKey().getKey() returns e.g. "mending" → formatMaterial handles the rest
            String name = formatMaterial(entry.getKey().getKey().getKey());
            sb.append(name).append(' ').append(entry.getValue());
        }
        return sb.toString();
    }
}
