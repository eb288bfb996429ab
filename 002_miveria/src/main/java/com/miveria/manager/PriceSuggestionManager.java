package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.model.PriceHistory;
import com.miveria.storage.StorageProvider;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Suggests listing prices from the last seven days of recorded sales and records new sales.
 */
public class PriceSuggestionManager {

    private final AuctionHousePlugin plugin;
    private final AuctionConfig config;
    private final StorageProvider storage;

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
     */
    private static final long SEVEN_DAYS_MS = 7L * 24 * 60 * 60 * 1000;

    public PriceSuggestionManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getAuctionConfig();
        this.storage = plugin.getStorage();
    }

    // ── Price Suggestions ────────────────────────────────────────────

    /**
     * Gets suggested price for an ItemStack based on last 7 days of sales.
     * Returns -1 if no data is available for this specific item.
     * Also returns -1 if the module is disabled.
     */
    public double getSuggestedPrice(ItemStack item) {
        if (!config.isModuleEnabled("price_suggestions")) return -1;

        // Looks up by the item's exact key rather than its material, so variants of one material
        // are averaged separately.
        String itemKey = PriceHistory.keyFromItem(item);
        double average = storage.getAveragePrice(itemKey, System.currentTimeMillis() - SEVEN_DAYS_MS);

        // An average of zero or less is treated as no data and returned as -1.
        if (average <= 0) return -1;

        return average;
    }

    /**
     * Gets suggested price for a Material based on last 7 days of sales.
     * Returns -1 if no data is available or if the module is disabled.
     */
    public double getSuggestedPrice(Material type) {
        if (!config.isModuleEnabled("price_suggestions")) return -1;

        // Looks up by material name, so sales recorded with an item key may not be included here.
        double average = storage.getAveragePrice(type.name(), System.currentTimeMillis() - SEVEN_DAYS_MS);

        if (average <= 0) return -1;

        return average;
    }

    /**
     * Records the sale price of an exact ItemStack for future suggestions.
     */
    public void recordSale(ItemStack item, double price) {
        String itemKey = PriceHistory.keyFromItem(item);
        PriceHistory history = new PriceHistory(item.getType(), itemKey, price, System.currentTimeMillis());
        storage.savePriceHistory(history);
    }

    /**
     * Records the sale price of a material for future suggestions.
     */
    public void recordSale(Material type, double price) {
        // Sales recorded this way have no item-specific key.
        PriceHistory history = new PriceHistory(type, price, System.currentTimeMillis());
        storage.savePriceHistory(history);
    }
}
