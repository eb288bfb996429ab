/*
 * Reads a Bukkit YAML data file whose top-level auctions section holds one subsection per listing,
 * and moves each entry into this plugin's storage. For each entry it parses the seller UUID,
 * restores the ItemStack through Bukkit's configuration serialization, derives a display name and
 * category, and brings timestamps to milliseconds. Entries whose end time has already passed go to
 * the seller's mailbox; the rest become ACTIVE auctions saved through the auction manager. It
 * returns a two-element array: listings saved, then mailbox items saved.
 */
package com.miveria.migration;

import com.miveria.AuctionHousePlugin;
import com.miveria.model.Auction;
import com.miveria.model.AuctionCategory;
import com.miveria.model.AuctionStatus;
import com.miveria.util.CategoryUtil;
import com.miveria.util.ItemNameUtil;

import java.io.File;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class AkarianImporter {

    private final AuctionHousePlugin plugin;

    public AkarianImporter(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    public int[] importFrom(File dataFile) throws Exception {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        int listings = 0;
        int mailbox = 0;

        ConfigurationSection auctionsSection = data.getConfigurationSection("auctions");
        if (auctionsSection == null) return new int[]{0, 0};

        long now = System.currentTimeMillis();
        // getExpiryTime() is scaled by 1000 to milliseconds to match now; e.g. 86400 becomes
        // 86_400_000, so an entry with no end key expires one period after the import starts.
        long defaultExpiry = plugin.getAuctionConfig().getExpiryTime() * 1000L;

        for (String key : auctionsSection.getKeys(false)) {
            ConfigurationSection entry = auctionsSection.getConfigurationSection(key);
            if (entry == null) continue;

            String sellerStr = entry.getString("seller");
            String sellerName = entry.getString("seller-name", sellerStr);
            double price = entry.getDouble("price", 0.0);
            // A missing start defaults to now, which is already in milliseconds, so the conversion
            // below leaves it unchanged.
            long start = entry.getLong("start", now);
            long end = entry.getLong("end", now + defaultExpiry);

            UUID sellerUuid;
            // A missing seller key yields null, which UUID.fromString rejects with
            // NullPointerException, so both exception types skip the entry after a warning.
            try {
                sellerUuid = UUID.fromString(sellerStr);
            } catch (IllegalArgumentException | NullPointerException e) {
                plugin.getLogger().warning("[Migration] Invalid UUID in Akarian: " + sellerStr);
                continue;
            }

            ItemStack item = entry.getItemStack("item");
            if (item == null) {
                plugin.getLogger().warning("[Migration] Could not deserialize Akarian item for " + sellerStr + " (key " + key + ")");
                continue;
            }

            String itemName = resolveItemName(item);
            AuctionCategory category = CategoryUtil.categorize(item);
            // Timestamps below 10^12 are treated as seconds and converted to milliseconds
            long createdAt = (start < 1_000_000_000_000L) ? start * 1000L : start;
            long expiresAt = (end < 1_000_000_000_000L) ? end * 1000L : end;

            // The check uses the converted value, so a seconds-based end such as 1_000_000 becomes
            // 1_000_000_000 ms and is routed to the mailbox rather than listed.
            if (expiresAt < now) {
                plugin.getStorage().saveMailboxItem(sellerUuid, item, itemName, "migrated:akarian");
                mailbox++;
                continue;
            }

            Auction auction = new Auction.Builder()
                .seller(sellerUuid)
                .sellerName(sellerName != null ? sellerName : sellerStr)
                .item(item)
                .itemName(itemName)
                .price(price)
                .createdAt(createdAt)
                .expiresAt(expiresAt)
                .status(AuctionStatus.ACTIVE)
                .category(category)
                .build();

            int id = plugin.getAuctionManager().saveImportedAuction(auction);
            // Only a positive id counts as a saved listing; any other return value is left out of
            // the total without a warning.
            if (id > 0) listings++;
        }

        plugin.getLogger().info("[Migration] Akarian: " + listings + " listings, " + mailbox + " mailbox items.");
        return new int[]{listings, mailbox};
    }

    private String resolveItemName(ItemStack item) {
        return ItemNameUtil.getDisplayName(item);
    }
}
