/*
 * Imports listings from a YAML file laid out as a Players section keyed by seller UUID, each with
 * an Items list of maps holding Category, Price, Time and a Base64 item. Each item is decoded into
 * an ItemStack with a Java object stream. Entries marked EXPIRED go to the seller's mailbox, and
 * every other decoded entry becomes an ACTIVE auction created at the moment of import. Malformed
 * UUIDs, non-map list entries and undecodable items are skipped, and the method returns listings
 * and mailbox counts as a two-element array.
 */
package com.miveria.migration;

import com.miveria.AuctionHousePlugin;
import com.miveria.model.Auction;
import com.miveria.model.AuctionCategory;
import com.miveria.model.AuctionStatus;
import com.miveria.util.CategoryUtil;
import com.miveria.util.ItemNameUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

public class CrazyAuctionsImporter {

    private final AuctionHousePlugin plugin;

    public CrazyAuctionsImporter(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    @SuppressWarnings("unchecked")
    public int[] importFrom(File dataFile) throws Exception {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        int listings = 0;
        int mailbox = 0;

        ConfigurationSection playersSection = data.getConfigurationSection("Players");
        if (playersSection == null) return new int[]{0, 0};

        long now = System.currentTimeMillis();
        long defaultExpiry = plugin.getAuctionConfig().getExpiryTime() * 1000L;

        // Keys are read shallowly, so each key is one seller UUID; a key that fails to parse skips
        // that seller's whole item list.
        for (String uuidStr : playersSection.getKeys(false)) {
            UUID sellerUuid;
            try {
                sellerUuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[Migration] Skipping invalid UUID: " + uuidStr);
                continue;
            }

            ConfigurationSection playerSection = playersSection.getConfigurationSection(uuidStr);
            if (playerSection == null) continue;

            List<?> items = playerSection.getList("Items");
            if (items == null) continue;

            for (Object itemObj : items) {
                // Only map-shaped list entries are read; the cast below is unchecked, which is why
                // the method suppresses that warning.
                if (!(itemObj instanceof Map)) continue;
                Map<String, Object> entry = (Map<String, Object>) itemObj;

                String category = String.valueOf(entry.getOrDefault("Category", "SELL"));
                double price = toDouble(entry.getOrDefault("Price", 0.0));
                // Time is used as stored, in milliseconds, with no seconds conversion; a missing
                // key defaults to one expiry period after now.
                long time = toLong(entry.getOrDefault("Time", now + defaultExpiry));
                String itemBase64 = String.valueOf(entry.getOrDefault("Item", ""));

                ItemStack item = deserializeItem(itemBase64);
                if (item == null) {
                    plugin.getLogger().warning("[Migration] Could not deserialize item for " + uuidStr + ", skipping.");
                    continue;
                }

                String itemName = ItemNameUtil.getDisplayName(item);

                // The EXPIRED check runs before Time is looked at, so such entries always go to
                // the mailbox even if their Time lies in the future.
                if ("EXPIRED".equalsIgnoreCase(category)) {
                    plugin.getStorage().saveMailboxItem(sellerUuid, item, itemName, "migrated:crazy");
                    mailbox++;
                    continue;
                }

                AuctionCategory auctionCategory = CategoryUtil.categorize(item);
                // E.g. with now = 5_000 and a 1_000 ms default, a Time of 4_000 gives 6_000, while
                // a Time of 9_000 is kept.
                long expiresAt = (time > now) ? time : now + defaultExpiry;

                // No name field is read from the entry, so the seller-name slot holds the UUID
                // text and createdAt is the import time.
                Auction auction = new Auction.Builder()
                    .seller(sellerUuid)
                    .sellerName(uuidStr)
                    .item(item)
                    .itemName(itemName)
                    .price(price)
                    .createdAt(now)
                    .expiresAt(expiresAt)
                    .status(AuctionStatus.ACTIVE)
                    .category(auctionCategory)
                    .build();

                int id = plugin.getAuctionManager().saveImportedAuction(auction);
                if (id > 0) listings++;
            }
        }

        plugin.getLogger().info("[Migration] CrazyAuctions: " + listings + " listings, " + mailbox + " mailbox items.");
        return new int[]{listings, mailbox};
    }

    /**
     * Decodes standard Base64, then reads one serialized object; any failure, including bad
     * Base64, I/O errors or a non-ItemStack object failing the cast, returns null so the caller
     * logs and skips.
     */
    private ItemStack deserializeItem(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            try (BukkitObjectInputStream bis = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
                return (ItemStack) bis.readObject();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private double toDouble(Object o) {
        // Numbers convert directly; anything else is parsed from its string form, so "12.5" gives
        // 12.5, while "abc" or null gives 0.0.
        if (o instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return 0.0; }
    }

    /**
     * Unparseable times fall back to 0; the caller then treats that as past and applies the
     * default expiry.
     */
    private long toLong(Object o) {
        // Number values are truncated by longValue, so a Double 1.9 becomes 1.
        if (o instanceof Number n) return n.longValue();
        try { return Long.parseLong(String.valueOf(o)); } catch (Exception e) { return 0L; }
    }
}
