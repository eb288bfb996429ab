/*
 * Serves PlaceholderAPI requests under the "auctionhouse" identifier, turning a placeholder name
 * such as "player_total_sold" into text drawn from the plugin's storage, auction manager and
 * currency formatter. onRequest lowercases the name and checks a shared ten-second cache keyed per
 * player. On a miss it calls resolve, which handles fixed names in a switch and then the
 * "avg_price_" and "cheapest_" prefixes. Only non-null results are stored, each wrapped in a
 * CachedValue that records its creation time.
 */
package com.miveria.hook;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.Messages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuctionPlaceholderExpansion extends PlaceholderExpansion {

    private final AuctionHousePlugin plugin;
    /**
     * Keys are "<uuid>:<params>" for a known player and bare params when the player is null, so
     * every null-player request shares one entry per name.
     */
    private final Map<String, CachedValue> cache = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 10_000; // 10 seconds

    public AuctionPlaceholderExpansion(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "auctionhouse";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        String lowerParams = params.toLowerCase();

        // Cache key: include player UUID for player-specific placeholders
        String cacheKey = (player != null ? player.getUniqueId() + ":" : "") + lowerParams;

        CachedValue cached = cache.get(cacheKey);
        // An entry past its TTL is not removed here; the next put for the same key overwrites it.
        if (cached != null && !cached.isExpired()) {
            return cached.value;
        }

        String result = resolve(player, lowerParams);
        // A null result (unknown placeholder) is never cached, so such names reach resolve on
        // every request.
        if (result != null) {
            cache.put(cacheKey, new CachedValue(result));
        }
        return result;
    }

    private @Nullable String resolve(OfflinePlayer player, String identifier) {
        switch (identifier) {
            case "total_sales":
                return String.valueOf(plugin.getStorage().getTotalSalesCount());

            case "active_listings":
                return String.valueOf(plugin.getStorage().getActiveAuctionCount());

            case "mailbox_count":
            case "player_mailbox_count":
                // A null player yields "0" instead of null, so the text is cached under the
                // bare-params key like any other result.
                if (player == null) return "0";
                return String.valueOf(plugin.getStorage().getUnclaimedMailboxCount(player.getUniqueId()));

            case "player_listings":
            case "player_active_listings":
                if (player == null) return "0";
                return String.valueOf(plugin.getAuctionManager().getActiveListingCount(player.getUniqueId()));

            case "player_total_sold":
                if (player == null) return "0";
                return String.valueOf(plugin.getStorage().countCompletedSalesBySeller(player.getUniqueId()));

            case "player_total_earned":
                if (player == null) return "0";
                double revenue = plugin.getStorage().getTotalRevenueBySeller(player.getUniqueId());
                return plugin.getAuctionConfig().formatCurrency(revenue);

            case "revenue_today":
                // Any exception from the stats lookup or formatting becomes "N/A", and that string
                // is cached for the TTL.
                try {
                    return plugin.getAuctionConfig().formatCurrency(
                        plugin.getStorage().getMarketStats().getRevenueToday());
                } catch (Exception e) {
                    return "N/A";
                }

            case "total_volume_24h":
                // 86,400,000 ms is 24 × 60 × 60 × 1000, so the window is the last 24 hours
                // measured from this call.
                long since = System.currentTimeMillis() - 86_400_000L;
                return String.valueOf(plugin.getStorage().getTransactionVolumeSince(since));
        }

        // Dynamic placeholders with prefixes
        if (identifier.startsWith("avg_price_")) {
            // For "avg_price_diamond" the suffix "diamond" becomes "DIAMOND". Material.valueOf
            // needs the exact enum name and throws IllegalArgumentException otherwise.
            String matName = identifier.substring("avg_price_".length()).toUpperCase();
            try {
                Material material = Material.valueOf(matName);
                long sevenDaysAgo = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000);
                double avg = plugin.getStorage().getAveragePrice(material.name(), sevenDaysAgo);
                // An average of zero or below is shown as the "price-history-none" message instead
                // of a formatted price.
                if (avg <= 0) return Messages.get("price-history-none");
                return plugin.getAuctionConfig().formatCurrency(avg);
            } catch (IllegalArgumentException e) {
                // This error text is non-null, so onRequest caches it like a real value.
                return "Invalid material: " + matName;
            }
        }

        if (identifier.startsWith("cheapest_")) {
            String matName = identifier.substring("cheapest_".length()).toUpperCase();
            // matchMaterial returns null for an unknown name instead of throwing, which is why
            // this branch checks for null rather than catching.
            Material mat = Material.matchMaterial(matName);
            if (mat == null) return "N/A";
            double price = plugin.getStorage().getCheapestActivePrice(mat);
            return price > 0 ? plugin.getAuctionConfig().formatCurrency(price) : "N/A";
        }

        // Returning null tells PlaceholderAPI the name is not handled by this expansion.
        return null;
    }

    private static class CachedValue {
        final String value;
        final long timestamp;

        CachedValue(String value) {
            this.value = value;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isExpired() {
            // The check is strictly greater, so an entry exactly 10,000 ms old is still served.
            return System.currentTimeMillis() - timestamp > CACHE_TTL_MS;
        }
    }
}
