package com.miveria.hook;

import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;

import org.bukkit.entity.Player;

/**
 * LuckPerms integration for per-group auction limits, tax rates, listing fees,
 * buy order limits, mailbox capacity, and expiry time.
 */
public class LuckPermsHook {

    /**
     * Set only after the LuckPerms API was obtained; every getter falls back to its default while
     * this is false.
     */
    private static boolean initialized = false;

    public static boolean init(Logger logger) {
        try {
            LuckPermsAccessor.init();
            initialized = true;
            logger.info("LuckPerms integration enabled.");
            return true;
        } catch (NoClassDefFoundError | Exception e) {
            logger.info("LuckPerms not found or init failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get the maximum auction listings for a player.
     * Reads the "auctionhouse-max-listings" meta value from LuckPerms.
     * Returns the default if not found.
     */
    public static int getMaxListings(Player player, int defaultValue) {
        if (!initialized) return defaultValue;
        try {
            // LuckPerms types are referenced only inside the nested accessor, so this class loads
            // even when LuckPerms is missing.
            return LuckPermsAccessor.getMaxListings(player, defaultValue);
        } catch (NoClassDefFoundError | Exception e) {
            return defaultValue;
        }
    }

    /**
     * Get the auction tax rate for a player (0.0-1.0).
     * Reads the "auctionhouse-tax-rate" meta value as a percentage from LuckPerms.
     * Returns the default if not found.
     */
    public static double getTaxRate(Player player, double defaultRate) {
        if (!initialized) return defaultRate;
        try {
            // The meta value is a percentage, so "5" gives 0.05; the default, however, is returned
            // unchanged and must already be a fraction.
            return LuckPermsAccessor.getTaxRate(player, defaultRate);
        } catch (NoClassDefFoundError | Exception e) {
            return defaultRate;
        }
    }

    /**
     * Get the maximum buy orders for a player.
     * Reads the "auctionhouse-max-buyorders" meta value from LuckPerms.
     * Returns the default if not found.
     */
    public static int getMaxBuyOrders(Player player, int defaultValue) {
        if (!initialized) return defaultValue;
        try {
            // Missing, non-numeric or out-of-range meta values all fall back to the default;
            // values are not checked against any bounds, so negatives pass through.
            return LuckPermsAccessor.getIntMeta(player, "auctionhouse-max-buyorders", defaultValue);
        } catch (NoClassDefFoundError | Exception e) {
            return defaultValue;
        }
    }

    /**
     * Get the listing fee for a player.
     * Reads the "auctionhouse-listing-fee" meta value from LuckPerms.
     * Returns the default if not found.
     */
    public static double getListingFee(Player player, double defaultValue) {
        if (!initialized) return defaultValue;
        try {
            return LuckPermsAccessor.getDoubleMeta(player, "auctionhouse-listing-fee", defaultValue);
        } catch (NoClassDefFoundError | Exception e) {
            return defaultValue;
        }
    }

    /**
     * Get the maximum mailbox items for a player.
     * Reads the "auctionhouse-max-mailbox" meta value from LuckPerms.
     * Returns the default if not found.
     */
    public static int getMaxMailboxItems(Player player, int defaultValue) {
        if (!initialized) return defaultValue;
        try {
            return LuckPermsAccessor.getIntMeta(player, "auctionhouse-max-mailbox", defaultValue);
        } catch (NoClassDefFoundError | Exception e) {
            return defaultValue;
        }
    }

    /**
     * Get the auction expiry time for a player.
     * Reads the "auctionhouse-expiry-time" meta value from LuckPerms.
     * Returns the default if not found.
     */
    public static long getExpiryTime(Player player, long defaultValue) {
        if (!initialized) return defaultValue;
        try {
            // The value is passed through as parsed, with no unit conversion; it must be stored in
            // the unit the caller expects.
            return LuckPermsAccessor.getLongMeta(player, "auctionhouse-expiry-time", defaultValue);
        } catch (NoClassDefFoundError | Exception e) {
            return defaultValue;
        }
    }

    private static final class LuckPermsAccessor {
        private static LuckPerms api;

        static void init() {
            api = LuckPermsProvider.get();
        }

        static int getMaxListings(Player player, int defaultValue) {
            // Reachable as null only if accessed before init; the outer initialized flag normally
            // prevents that.
            if (api == null) return defaultValue;

            CachedMetaData meta = api.getPlayerAdapter(Player.class).getMetaData(player);
            String value = meta.getMetaValue("auctionhouse-max-listings");

            if (value != null) {
                try {
                    // A decimal such as "10.5" fails integer parsing and yields the default.
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
            return defaultValue;
        }

        static double getTaxRate(Player player, double defaultRate) {
            if (api == null) return defaultRate;

            CachedMetaData meta = api.getPlayerAdapter(Player.class).getMetaData(player);
            String value = meta.getMetaValue("auctionhouse-tax-rate");

            if (value != null) {
                try {
                    double percentage = Double.parseDouble(value);
                    return percentage / 100.0;
                } catch (NumberFormatException e) {
                    return defaultRate;
                }
            }
            return defaultRate;
        }

        static int getIntMeta(Player player, String key, int defaultValue) {
            if (api == null) return defaultValue;
            String value = api.getPlayerAdapter(Player.class).getMetaData(player).getMetaValue(key);
            if (value != null) {
                try { return Integer.parseInt(value); } catch (NumberFormatException e) { return defaultValue; }
            }
            return defaultValue;
        }

        static double getDoubleMeta(Player player, String key, double defaultValue) {
            if (api == null) return defaultValue;
            String value = api.getPlayerAdapter(Player.class).getMetaData(player).getMetaValue(key);
            if (value != null) {
                try { return Double.parseDouble(value); } catch (NumberFormatException e) { return defaultValue; }
            }
            return defaultValue;
        }

        static long getLongMeta(Player player, String key, long defaultValue) {
            if (api == null) return defaultValue;
            String value = api.getPlayerAdapter(Player.class).getMetaData(player).getMetaValue(key);
            if (value != null) {
                try { return Long.parseLong(value); } catch (NumberFormatException e) { return defaultValue; }
            }
            return defaultValue;
        }
    }
}
