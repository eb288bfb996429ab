/*
 * Reads the plugin's config once at construction; validateAll then checks numeric bounds,
 * cross-field orderings, fixed string choices and blacklist material names, logging one warning
 * per problem found. It changes no value and never stops start-up. Each check reads a key with the
 * same default a missing key would get, and every default lies inside its range, so an absent key
 * raises no warning.
 */
package com.miveria.config;

import com.miveria.AuctionHousePlugin;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Warns at start-up about config.yml values out of the range AuctionConfig works in; AuctionConfig
 * clamps or ignores them, so the plugin still runs, but not as the file says.
 */
public class ConfigValidator {

    private final FileConfiguration config;
    private final Logger logger;

    public ConfigValidator(AuctionHousePlugin plugin) {
        this.config = plugin.getConfig();
        this.logger = plugin.getLogger();
    }

    public void validateAll() {
        // Arguments are path, default, min, max; for example a sales tax of 150 is above 100 and
        // is warned about.
        range("auctions.sales-tax", 0, 0, 100);
        range("auctions.listing-fee", 0, 0, Double.MAX_VALUE);
        range("auctions.listing-fee-percent", 0, 0, 100);
        range("auctions.min-price", 1, 0, Double.MAX_VALUE);
        range("auctions.max-price", 1000000, 0, Double.MAX_VALUE);
        range("auctions.expiry-time", 86400, 60, Double.MAX_VALUE);
        range("auctions.expiry-check-interval", 5, 1, Double.MAX_VALUE);
        range("auctions.auction-min-duration", 3600, 60, Double.MAX_VALUE);
        range("auctions.auction-max-duration", 604800, 60, Double.MAX_VALUE);
        range("buy-orders.expiry-time", 604800, 60, Double.MAX_VALUE);
        range("buy-orders.listing-fee-percent", 0, 0, 100);
        range("buy-orders.max-fill-percent", 50, 0, 100);
        range("buy-orders.price-deviation-guard.sample-size", 50, 1, Double.MAX_VALUE);
        // The upper bound of 9 caps price history at nine days.
        range("price-history.days", 7, 1, 9);
        range("reverse-auctions.price-decrease-interval", 300, 10, Double.MAX_VALUE);
        range("price-notifications.check-interval", 3600, 10, Double.MAX_VALUE);

        // Uses the same defaults as the range checks; min-price 500 with max-price 100 warns.
        if (config.getDouble("auctions.min-price", 1) > config.getDouble("auctions.max-price", 1000000)) {
            logger.warning("config.yml: auctions.min-price is above auctions.max-price; no price can pass both.");
        }
        long min = config.getLong("auctions.auction-min-duration", 3600);
        long max = config.getLong("auctions.auction-max-duration", 604800);
        long def = config.getLong("auctions.auction-default-duration", 86400);
        // The default duration is only checked when the window is valid, since with min above max
        // every default would be outside and the first warning already covers it.
        if (min > max) {
            logger.warning("config.yml: auctions.auction-min-duration is above auctions.auction-max-duration.");
        } else if (def < min || def > max) {
            logger.warning("config.yml: auctions.auction-default-duration " + def + " is outside " + min + "-" + max + ".");
        }

        // Storage type and economy provider are read in any case; the world mode only in lower case.
        oneOf("storage.type", config.getString("storage.type", "sqlite").toLowerCase(), "sqlite", "mysql");
        oneOf("economy.provider", config.getString("economy.provider", "auto").toLowerCase(),
                "auto", "vault", "playerpoints", "essentials", "experience");
        oneOf("world-restriction.mode", config.getString("world-restriction.mode", "disabled"),
                "disabled", "whitelist", "blacklist");

        // A missing blacklist gives an empty list and no warnings; matchMaterial accepts names in
        // any case, so "diamond" passes.
        for (String name : config.getStringList("blacklist")) {
            if (Material.matchMaterial(name) == null) {
                logger.warning("config.yml: blacklist entry '" + name + "' is not a material; it is ignored.");
            }
        }
    }

    /**
     * getDouble returns def for a value that is not a number, so such a value is not reported
     * here.
     */
    private void range(String path, double def, double min, double max) {
        double value = config.getDouble(path, def);
        if (value < min || value > max) {
            logger.warning("config.yml: " + path + " = " + value + " is out of range (at least " + min
                    + (max < Double.MAX_VALUE ? ", at most " + max : "") + "); the nearest bound is used.");
        }
    }

    private void oneOf(String path, String value, String... allowed) {
        // The match is exact and case-sensitive; callers lower-case the value first where any case
        // should pass.
        if (!List.of(allowed).contains(value)) {
            logger.warning("config.yml: " + path + " = '" + value + "' is not one of " + List.of(allowed) + ".");
        }
    }
}
