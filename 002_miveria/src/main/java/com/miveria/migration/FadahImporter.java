/*
 * Imports listings from a SQLite database with a listings table, opened through the SQLite JDBC
 * driver on one connection. A first query takes rows with expired=0 and saves each as an ACTIVE
 * auction. A second query takes rows with expired=1 and puts each item into the owner's mailbox.
 * Items are stored as Base64 text and decoded into ItemStacks with a Java object stream. Rows with
 * a bad UUID or an undecodable item are skipped, and the method returns listings and mailbox
 * counts as a two-element array.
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

public class FadahImporter {

    private final AuctionHousePlugin plugin;

    public FadahImporter(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    public int[] importFrom(File dbFile) throws Exception {
        // Loads the SQLite driver class so DriverManager can resolve the jdbc:sqlite URL; if the
        // driver is missing, this throws and the exception reaches the caller.
        Class.forName("org.sqlite.JDBC");
        int listings = 0;
        int mailbox = 0;
        long now = System.currentTimeMillis();
        long defaultExpiry = plugin.getAuctionConfig().getExpiryTime() * 1000L;

        // The try-with-resources closes the connection after both passes, including when a query
        // or a save throws.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath())) {

            String sqlActive = "SELECT owner_uuid, owner_name, item_stack, price, creation_date " +
                               "FROM listings WHERE expired=0";
            try (PreparedStatement ps = conn.prepareStatement(sqlActive);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String ownerUuid = rs.getString("owner_uuid");
                    String ownerName = rs.getString("owner_name");
                    double price = rs.getDouble("price");
                    String itemBase64 = rs.getString("item_stack");
                    // getLong returns 0 for SQL NULL, and the conversion below keeps 0 as 0, so
                    // such a listing gets a createdAt of 0.
                    long creationDate = rs.getLong("creation_date");

                    UUID sellerUuid;
                    try {
                        sellerUuid = UUID.fromString(ownerUuid);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("[Migration] Invalid UUID in Fadah: " + ownerUuid);
                        continue;
                    }

                    ItemStack item = deserializeItem(itemBase64);
                    if (item == null) {
                        plugin.getLogger().warning("[Migration] Could not deserialize Fadah item for " + ownerUuid);
                        continue;
                    }

                    String itemName = resolveItemName(item);
                    AuctionCategory category = CategoryUtil.categorize(item);
                    // Timestamps below 10^12 are treated as seconds and converted to milliseconds
                    long createdAt = (creationDate < 1_000_000_000_000L) ? creationDate * 1000L : creationDate;
                    // The row's own expiry is not read; every active listing gets a fresh period
                    // starting at import time, e.g. a 172_800 second setting yields now +
                    // 172_800_000 ms.
                    long expiresAt = now + defaultExpiry;

                    Auction auction = new Auction.Builder()
                        .seller(sellerUuid)
                        .sellerName(ownerName != null ? ownerName : ownerUuid)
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

            // This pass needs only the owner and the item, since mailbox entries carry no price or
            // timestamps.
            String sqlExpired = "SELECT owner_uuid, item_stack FROM listings WHERE expired=1";
            try (PreparedStatement ps = conn.prepareStatement(sqlExpired);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String ownerUuid = rs.getString("owner_uuid");
                    String itemBase64 = rs.getString("item_stack");

                    // Unlike the active pass, bad UUIDs and undecodable items here are skipped
                    // without a warning, so they show only as a lower mailbox count.
                    UUID sellerUuid;
                    try {
                        sellerUuid = UUID.fromString(ownerUuid);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }

                    ItemStack item = deserializeItem(itemBase64);
                    if (item == null) continue;

                    String itemName = resolveItemName(item);
                    plugin.getStorage().saveMailboxItem(sellerUuid, item, itemName, "migrated:fadah");
                    mailbox++;
                }
            }
        }

        plugin.getLogger().info("[Migration] Fadah: " + listings + " listings, " + mailbox + " mailbox items.");
        return new int[]{listings, mailbox};
    }

    /**
     * Decodes standard Base64 and reads one serialized object; any exception, including a failed
     * ItemStack cast, becomes null for the caller to skip.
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
