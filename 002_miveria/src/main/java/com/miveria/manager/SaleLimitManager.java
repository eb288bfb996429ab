package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.storage.StorageProvider;

import org.bukkit.Material;

/**
 * Enforces per-material limits on how many auctions may be active at once.
 */
public class SaleLimitManager {

    private final AuctionHousePlugin plugin;
    private final AuctionConfig config;
    private final StorageProvider storage;

    public SaleLimitManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getAuctionConfig();
        this.storage = plugin.getStorage();
    }

    /**
     * Return true if another listing of this material is allowed by the config limit.
     */
    public boolean canSell(Material type) {
        if (!config.isModuleEnabled("sale_limits")) return true;
        
        int limit = config.getSaleLimit(type);
        // A limit of -1 means unlimited; any other value is compared against the count of active
        // listings.
        if (limit == -1) return true;  // unlimited

        int activeCount = getActiveSaleCount(type);
        // The check passes while the active count is strictly below the limit; for example, with a
        // limit of 5 a fifth listing is allowed and a sixth is refused.
        return activeCount < limit;
    }

    /**
     * Return how many more items of this type can be listed.
     */
    public int getRemainingLimit(Material type) {
        // Unlike canSell, this does not check whether the module is enabled.
        int limit = config.getSaleLimit(type);
        if (limit == -1) return Integer.MAX_VALUE;  // unlimited

        int activeCount = getActiveSaleCount(type);
        // Clamped at zero when existing listings already exceed a lowered limit.
        return Math.max(0, limit - activeCount);
    }

    /**
     * Count of active listings for this material type.
     */
    public int getActiveSaleCount(Material type) {
        return storage.countActiveAuctionsByMaterial(type.name());
    }
}
