/*
 * Imports listings from a SQLite database with an auctions table. Unsold rows that are not expired
 * become ACTIVE auctions, keeping their created and expires times after converting seconds to
 * milliseconds. Unsold rows with expired=1 go to the seller's mailbox, and sold rows are never
 * read. Items are Base64 text decoded into ItemStacks with a Java object stream, and rows with bad
 * UUIDs or undecodable items are skipped. The method returns listings and mailbox counts as a
 * two-element array.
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

public class ZAuctionHouseImporter {

    private final AuctionHousePlugin plugin;

    public ZAuctionHouseImporter(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    public int[] importFrom(File dbFile) throws Exception {
        // Loads the SQLite JDBC driver class before DriverManager is asked for a jdbc:sqlite
        // connection; a failure here throws to the caller.
        Class.forName("org.sqlite.JDBC");
        int listings = 0;
        int mailbox = 0;
        long now = System.currentTimeMillis();
        long defaultExpiry = plugin.getAuctionConfig().getExpiryTime() * 1000L;

        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath())) {

            // NULL in sold or expired counts as false, so rows lacking those flags are still
            // imported as active.
            String sqlActive = "SELECT seller, price, item, created, expires " +
                               "FROM auctions WHERE (sold IS NULL OR sold=0) AND (expired IS NULL OR expired=0)";
            try (PreparedStatement ps = conn.prepareStatement(sqlActive);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String sellerStr = rs.getString("seller");
                    double price = rs.getDouble("price");
                    String itemBase64 = rs.getString("item");
                    long created = rs.getLong("created");
                    // getLong returns 0 for SQL NULL, so a missing expires value ends up in the
                    // past and receives the default period below.
                    long expires = rs.getLong("expires");

                    UUID sellerUuid;
                    try {
                        sellerUuid = UUID.fromString(sellerStr);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("[Migration] Invalid UUID in zAH: " + sellerStr);
                        continue;
                    }

                    ItemStack item = deserializeItem(itemBase64);
                    if (item == null) {
                        plugin.getLogger().warning("[Migration] Could not deserialize zAH item for " + sellerStr);
                        continue;
                    }

                    String itemName = resolveItemName(item);
                    AuctionCategory category = CategoryUtil.categorize(item);
                    // Timestamps below 10^12 are treated as seconds and converted to milliseconds
                    long expiresAt = (expires < 1_000_000_000_000L) ? expires * 1000L : expires;
                    // This runs after the unit conversion, so the comparison is in milliseconds;
                    // e.g. expires 1_600_000_000 becomes 1_600_000_000_000 and, if that is before
                    // now, is replaced by now plus the configured expiry.
                    if (expiresAt < now) expiresAt = now + defaultExpiry;
                    // createdAt is converted but never clamped, so a 0 read from NULL stays 0.
                    long createdAt = (created < 1_000_000_000_000L) ? created * 1000L : created;

                    // The seller column's UUID text is also used as the seller name, since no name
                    // column is selected.
                    Auction auction = new Auction.Builder()
                        .seller(sellerUuid)
                        .sellerName(sellerStr)
                        .item(item)
                        .itemName(itemName)
                        .price(price)
                        .createdAt(createdAt)
                        .expiresAt(expiresAt)
                        .status(AuctionStatus.ACTIVE)
                        .category(category)
                        .build();

                    int id = plugin.getAuctionManager().saveImportedAuction(auction);
                    if (id > 0) listings++;
                }
            }

            // Unlike the active query, NULL in expired is excluded here, so each unsold row falls
            // into at most one of the two passes.
            String sqlExpired = "SELECT seller, price, item FROM auctions " +
                                "WHERE (sold IS NULL OR sold=0) AND expired=1";
            try (PreparedStatement ps = conn.prepareStatement(sqlExpired);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String sellerStr = rs.getString("seller");
                    String itemBase64 = rs.getString("item");

                    // Rows with a bad UUID or an undecodable item are skipped here without a
                    // warning, unlike in the active pass.
                    UUID sellerUuid;
                    try {
                        sellerUuid = UUID.fromString(sellerStr);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }

                    ItemStack item = deserializeItem(itemBase64);
                    if (item == null) continue;

                    String itemName = resolveItemName(item);
                    plugin.getStorage().saveMailboxItem(sellerUuid, item, itemName, "migrated:zauctionhouse");
                    mailbox++;
                }
            }
        }

        plugin.getLogger().info("[Migration] zAuctionHouse: " + listings + " listings, " + mailbox + " mailbox items.");
        return new int[]{listings, mailbox};
    }

    /**
     * Decodes standard Base64 and reads one serialized object; any exception, including a failed
     * ItemStack cast, yields null.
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

    private String resolveItemName(ItemStack item) {
        return ItemNameUtil.getDisplayName(item);
    }
}
