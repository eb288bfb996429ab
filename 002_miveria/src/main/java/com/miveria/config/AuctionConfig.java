/*
 * Reads plugin settings from the plugin's main config and from a separate categories.yml,
 * returning each value with a hard-coded default and clamping many numeric settings to a floor or
 * range. Getters read the current FileConfiguration at call time, so reload() makes new values
 * visible without rebuilding this object. Several per-player getters first ask LuckPermsHook with
 * -1 as the "no value" default, then fall back to the config-wide getter of the same name.
 * categoriesConfig stays null until loadCategories is called, and the category lookups that read
 * it check for null before falling back.
 */
package com.miveria.config;

import com.miveria.hook.LuckPermsHook;
import com.miveria.model.AuctionCategory;
import com.miveria.util.MoneyUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Centralized configuration accessor with type-safe getters and fallback defaults.
 */
public class AuctionConfig {

    /**
     * Kept so reload() can reread the plugin's main configuration file.
     */
    private final JavaPlugin plugin;
    /**
     * Replaced on every reload(); no value is cached elsewhere, so each getter sees the latest
     * file contents.
     */
    private FileConfiguration config;
    /**
     * Null until loadCategories runs, and reload() does not refresh it, so edits to categories.yml
     * need another loadCategories call.
     */
    private YamlConfiguration categoriesConfig;

    public AuctionConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // reloadConfig must run before getConfig so the field captures the freshly parsed
        // configuration rather than the previous object.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    /**
     * Uses the plugin passed as an argument, not the field, to locate the data folder and bundled
     * resource.
     */
    public void loadCategories(JavaPlugin plugin) {
        File catFile = new File(plugin.getDataFolder(), "categories.yml");
        // Copies the bundled default only when the file is absent; passing false to saveResource
        // never overwrites an existing user file.
        if (!catFile.exists())
            plugin.saveResource("categories.yml", false);
        this.categoriesConfig = YamlConfiguration.loadConfiguration(catFile);
    }

    // ── General ──────────────────────────────────────────────────────
    public String getLanguage() {
        return config.getString("language", "en_US");
    }

    // ── Economy ──────────────────────────────────────────────────────
    public String getEconomyProvider() {
        return config.getString("economy.provider", "auto");
    }

    public String getCurrencyFormat() {
        // The "{amount}" placeholder is substituted by formatCurrency; with this default the
        // output carries a leading dollar sign.
        return config.getString("economy.currency-format", "${amount}");
    }

    public String getCategoryProvider(AuctionCategory category) {
        // The key uses the enum constant name unchanged, so config entries must be upper-case, for
        // example category-providers.TOOLS.
        String val = config.getString("economy.category-providers." + category.name());
        // A missing or empty entry yields "default"; any other value is lower-cased, so "Vault"
        // and "vault" compare equal downstream.
        return val != null && !val.isEmpty() ? val.toLowerCase() : "default";
    }

    public String formatCurrency(double amount) {
        // Always two decimals: format "${amount}" with 1234.5 gives "$1234.50". String.format
        // without a Locale follows the JVM default locale for the decimal separator.
        return getCurrencyFormat().replace("{amount}", String.format("%.2f", amount));
    }

    public String formatCurrency(BigDecimal amount) {
        // Goes through a double, so very large or very precise BigDecimal amounts are rounded to
        // what a double and two decimals can show.
        return formatCurrency(MoneyUtil.toDouble(amount));
    }

    public boolean useHighPrecisionMath() {
        return config.getBoolean("economy.use-high-precision-math", true);
    }

    // ── Modules ──────────────────────────────────────────────────────
    public boolean isModuleEnabled(String module) {
        // A module missing from the file counts as disabled.
        return config.getBoolean("modules." + module, false);
    }

    public boolean isTaxEnabled() {
        // Unlike isModuleEnabled, this module key defaults to true, so sales tax is on unless the
        // file sets it to false.
        return config.getBoolean("modules.sales_tax_enabled", true);
    }

    // ── Storage ──────────────────────────────────────────────────────
    public String getStorageType() {
        return config.getString("storage.type", "sqlite");
    }

    public String getMySQLHost() {
        return config.getString("storage.mysql.host", "localhost");
    }

    public int getMySQLPort() {
        return config.getInt("storage.mysql.port", 3306);
    }

    public String getMySQLDatabase() {
        return config.getString("storage.mysql.database", "auctionhouse");
    }

    public String getMySQLUsername() {
        return config.getString("storage.mysql.username", "root");
    }

    public String getMySQLPassword() {
        return config.getString("storage.mysql.password", "");
    }

    // ── Auction Rules ────────────────────────────────────────────────
    public long getExpiryTime() {
        // Floored at 60: a configured 30 becomes 60, and a missing key gives 86400.
        return Math.max(60, config.getLong("auctions.expiry-time", 86400));
    }

    public int getExpiryCheckInterval() {
        // Floored at 1, so a zero or negative interval becomes 1.
        return Math.max(1, config.getInt("auctions.expiry-check-interval", 5));
    }

    /**
     * Get expiry time for a specific player, checking LuckPerms first.
     * Falls back to default config time if LuckPerms is unavailable or no data.
     */
    public long getExpiryTime(Player player) {
        // Check LuckPerms first
        long lpTime = LuckPermsHook.getExpiryTime(player, -1);
        // Only a strictly positive LuckPerms value is used; 0 or the -1 default falls through to
        // the config value, unlike the other per-player getters, which accept 0.
        if (lpTime > 0) {
            return lpTime;
        }

        // Fallback to default config
        return getExpiryTime();
    }

    public int getMaxListingsPerPlayer() {
        // Reads the same "listing-limits.default" key that getListingLimit uses as its starting
        // value.
        return config.getInt("listing-limits.default", 10);
    }

    public int getListingLimit(Player player) {
        // Check LuckPerms first (if available)
        int lpLimit = LuckPermsHook.getMaxListings(player, -1);
        // Zero is accepted here, so a LuckPerms limit of 0 blocks listing entirely instead of
        // falling back.
        if (lpLimit >= 0) {
            return lpLimit;
        }

        // Fallback to config-based permission limits
        ConfigurationSection section = config.getConfigurationSection("listing-limits");
        // With no listing-limits section at all the limit is a fixed 10.
        if (section == null)
            return 10; // Default if section missing

        // Start from the default; the loop below can only raise this, never lower it.
        int highest = section.getInt("default", 10);
        // Check for permissions
        for (String key : section.getKeys(false)) {
            // Skip "default" so it is not tested as a permission node.
            if (key.equals("default"))
                continue;
            // Each remaining key is used directly as a permission node.
            if (player.hasPermission(key)) {
                // A non-integer value yields the current highest, leaving the result unchanged.
                int limit = section.getInt(key, highest);
                // -1 means unlimited and returns at once. Example: default 10, entries vip: 25 and
                // mvp: -1; a player holding only vip gets 25, one holding mvp gets
                // Integer.MAX_VALUE whatever the key order.
                if (limit == -1)
                    return Integer.MAX_VALUE;
                if (limit > highest)
                    highest = limit;
            }
        }
        return highest;
    }

    public double getMinPrice() {
        // Negative values clamp to 0; nothing here checks that the minimum stays below
        // getMaxPrice.
        return Math.max(0, config.getDouble("auctions.min-price", 1));
    }

    public double getMaxPrice() {
        return Math.max(0, config.getDouble("auctions.max-price", 1000000));
    }

    public double getListingFee() {
        // A negative configured fee becomes 0.
        return Math.max(0, config.getDouble("auctions.listing-fee", 0));
    }

    /**
     * Get listing fee for a specific player, checking LuckPerms first.
     * Falls back to default fee if LuckPerms is unavailable or no data.
     */
    public double getListingFee(Player player) {
        // Check LuckPerms first
        double lpFee = LuckPermsHook.getListingFee(player, -1);
        // A LuckPerms fee of 0 is honoured, letting a group list for free.
        if (lpFee >= 0) {
            return lpFee;
        }

        // Fallback to default config
        return getListingFee();
    }

    public double getSalesTax() {
        // Clamps the percentage to 0–100 and converts it to a fraction: 15 gives 0.15, 150 gives
        // 1.0, -5 gives 0.0.
        return Math.max(0, Math.min(100, config.getDouble("auctions.sales-tax", 0))) / 100.0;
    }

    /**
     * Get sales tax for a specific player, checking LuckPerms first.
     * Returns tax as a decimal (0.0-1.0), not a percentage.
     */
    public double getSalesTax(Player player) {
        // Check LuckPerms first
        double lpRate = LuckPermsHook.getTaxRate(player, -1);
        // The LuckPerms value is returned as it comes from the hook, without the clamping or
        // division by 100 applied to the config value.
        if (lpRate >= 0) {
            return lpRate;
        }

        // Fallback to default config (already converted to decimal)
        return getSalesTax();
    }

    public List<Material> getBlacklist() {
        // Rebuilt from the config on every call, so edits apply after reload without caching.
        List<Material> blacklist = new ArrayList<>();
        for (String name : config.getStringList("blacklist")) {
            try {
                // Names are upper-cased, so "diamond" matches DIAMOND; unknown names are dropped
                // silently.
                blacklist.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return blacklist;
    }

    public boolean isBlacklisted(Material material) {
        // Parses the whole blacklist on each check.
        return getBlacklist().contains(material);
    }

    public int getSaleLimit(Material material) {
        // Returns -1 when the material has no entry; the key is the upper-case enum name.
        return config.getInt("sale-limits." + material.name(), -1);
    }

    // ── Anti-Spam ────────────────────────────────────────────────────
    public long getAntiSpamCooldown() {
        // Not clamped, so 0 or a negative value passes through unchanged.
        return config.getLong("anti-spam.cooldown", 5);
    }

    // ── Reverse Auctions ─────────────────────────────────────────────
    public long getReverseAuctionInterval() {
        // Floored at 10; a configured 5 becomes 10.
        return Math.max(10, config.getLong("reverse-auctions.price-decrease-interval", 300));
    }

    // ── Scheduled Auctions ───────────────────────────────────────────
    public long getMaxScheduleDelay() {
        // Not clamped; the default is 604800.
        return config.getLong("scheduled-auctions.max-schedule-delay", 604800);
    }

    // ── Price Notifications ──────────────────────────────────────────
    public double getPriceNotificationThreshold() {
        // Returned as configured; not converted to a fraction like the tax and fee percentages.
        return config.getDouble("price-notifications.change-threshold", 10.0);
    }

    public long getPriceNotificationInterval() {
        // Floored at 10, default 3600.
        return Math.max(10, config.getLong("price-notifications.check-interval", 3600));
    }

    // ── Sounds ───────────────────────────────────────────────────────
    public Sound getSound(String key) {
        String name = config.getString("sounds." + key, "");
        // Missing, empty or "NONE" disables the sound, reported as null.
        if (name == null || name.isEmpty() || name.equalsIgnoreCase("NONE"))
            return null;
        try {
            return Sound.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown sound name also yields null rather than an error, so callers must handle
            // null.
            return null;
        }
    }

    public void playSound(Player player, String key) {
        Sound sound = getSound(key);
        if (sound != null) {
            // Plays at the player's own location with volume and pitch 1.0; with no sound
            // configured nothing happens.
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    // ── GUI ──────────────────────────────────────────────────────────
    public int getGuiSize(String guiName) {
        // 54 slots by default; the default navigation slots 45–53 fall in the last row of that
        // size.
        return config.getInt("gui." + guiName + ".size", 54);
    }

    public int getGuiItemsPerPage(String guiName) {
        // The default of 45 fills slots 0–44, leaving the last row to the navigation bar.
        return config.getInt("gui." + guiName + ".items-per-page", 45);
    }

    public int getNavSlot(String guiName, String element) {
        // Falls back to the per-element default in getDefaultNavSlot when the menu has no slot
        // entry.
        return config.getInt("gui." + guiName + ".nav-bar." + element + ".slot",
                getDefaultNavSlot(element));
    }

    public Material getNavMaterial(String guiName, String element) {
        String name = config.getString("gui." + guiName + ".nav-bar." + element + ".material");
        // Both a missing entry and an unknown material name give the element's built-in default.
        if (name == null)
            return getDefaultNavMaterial(element);
        try {
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return getDefaultNavMaterial(element);
        }
    }

    public Material getFillerMaterial(String guiName) {
        // Try new path first: gui.<menu>.nav-bar.filler.material
        String path = "gui." + guiName + ".nav-bar.filler.material";
        // The nav-bar path wins whenever the key exists; if its value is not a valid material, the
        // result is BLACK_STAINED_GLASS_PANE, and the older filler path is not tried.
        if (!config.contains(path)) {
            // Fallback to standard path: gui.<menu>.filler.material
            path = "gui." + guiName + ".filler.material";
        }
        // The default material name applies only when the chosen path exists with no string value,
        // or when neither path is present.
        String name = config.getString(path, "BLACK_STAINED_GLASS_PANE");
        try {
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return Material.BLACK_STAINED_GLASS_PANE;
        }
    }

    /**
     * Get filler material with permission and world-based overrides.
     * Priority: Permission Override > World Override > Default
     *
     * Config structure:
     * gui:
     * <menu>:
     * filler:
     * material: DEFAULT_MATERIAL
     * permissions:
     * another_perm: ANOTHER_MATERIAL
     * worlds:
     * world_the_end: END_STONE
     */
    public Material getFillerMaterial(String guiName, Player player) {
        // A null player skips both overrides and goes straight to the menu's default filler.
        if (player != null) {
            // Check permission overrides
            String permBase = "gui." + guiName + ".filler.permissions";
            ConfigurationSection permSec = config.getConfigurationSection(permBase);
            if (permSec != null) {
                // Keys are checked in config order; the first key whose permission the player
                // holds and whose material is valid wins.
                for (String permKey : permSec.getKeys(false)) {
                    // Underscores in the key may stand for dots in the permission node
                    String perm = permKey.replace("_", ".");
                    if (player.hasPermission(perm) || player.hasPermission(permKey)) {
                        String mat = permSec.getString(permKey);
                        if (mat != null) {
                            try {
                                // An invalid material name is ignored and the loop moves on to the
                                // next permission key.
                                return Material.valueOf(mat.toUpperCase());
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                }
            }

            // Check world overrides
            String worldBase = "gui." + guiName + ".filler.worlds";
            ConfigurationSection worldSec = config.getConfigurationSection(worldBase);
            if (worldSec != null) {
                // Permission overrides take priority; the world override is consulted only if none
                // matched.
                String worldName = player.getWorld().getName();
                // The world name must match a key exactly.
                String mat = worldSec.getString(worldName);
                if (mat != null) {
                    try {
                        return Material.valueOf(mat.toUpperCase());
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }

        // Fallback to default GUI filler
        return getFillerMaterial(guiName);
    }

    public Material getCategoryIcon(String categoryName) {
        // Try gui.category-selector.category-icons first
        String name = config
                .getString("gui.category-selector.category-icons." + categoryName);
        // Priority: the main config's category-icons entry, then categories.yml, then CHEST; an
        // invalid name at one level falls through to the next.
        if (name != null) {
            try {
                return Material.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Try categories.yml
        if (categoriesConfig != null) {
            // Enum-style names map to hyphenated lower-case keys: BUILDING_BLOCKS looks up
            // categories.building-blocks.
            String key = categoryName.toLowerCase().replace('_', '-');
            String catIcon = categoriesConfig.getString("categories." + key + ".icon");
            if (catIcon != null) {
                try {
                    return Material.valueOf(catIcon.toUpperCase());
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return Material.CHEST;
    }

    // ── Security ─────────────────────────────────────────────────────
    public boolean isStrictInventoryEnforcement() {
        // The three security switches default to true, so they stay on unless the file disables
        // them.
        return config.getBoolean("security.strict-inventory-enforcement", true);
    }

    public boolean isPdcTrackingEnabled() {
        return config.getBoolean("security.enable-pdc-tracking", true);
    }

    public boolean isCreativeSellBlocked() {
        return config.getBoolean("security.block-creative-sell", true);
    }

    // ── World Restriction ───────────────────────────────────────────────
    /**
     * Check if AuctionHouse is allowed in the specified world.
     * Supports DISABLED, WHITELIST, and BLACKLIST modes.
     */
    public boolean isWorldAllowed(String worldName) {
        // Mode strings are compared case-sensitively; "WHITELIST" or any unknown mode falls
        // through to the final return true.
        String mode = config.getString("world-restriction.mode", "disabled");
        if ("disabled".equals(mode)) {
            return true;
        }

        List<String> worlds = config.getStringList("world-restriction.worlds");
        if ("whitelist".equals(mode)) {
            // A whitelist with an empty or missing world list allows no world.
            return worlds.contains(worldName);
        } else if ("blacklist".equals(mode)) {
            // World names are matched exactly as stored in the list.
            return !worlds.contains(worldName);
        }
        return true;
    }

    public boolean isLockedSlotsTeaserEnabled() {
        return config.getBoolean("mailbox.enable-locked-slots-teasers", false);
    }

    // ── Auto-Collect ─────────────────────────────────────────────────
    public boolean isAutoCollectEnabled() {
        return config.getBoolean("auto-collect.enabled", false);
    }

    public boolean isAutoCollectNotify() {
        return config.getBoolean("auto-collect.notify-seller", true);
    }

    // ── Features ─────────────────────────────────────────────────────
    public boolean isBulkStackingEnabled() {
        return config.getBoolean("features.allow-bulk-stacking", false);
    }

    public int getMaxBulkQuantity() {
        // Returned as configured, with no clamping.
        return config.getInt("features.max-bulk-quantity", 2304);
    }

    public boolean isPartialBuyingEnabled() {
        return config.getBoolean("features.allow-partial-buying", false);
    }

    public boolean isSellConfirmationGuiEnabled() {
        return config.getBoolean("features.enable-sell-confirmation-gui", false);
    }

    // ── Buy Orders ───────────────────────────────────────────────────
    public boolean isBuyOrderEscrowEnabled() {
        return config.getBoolean("buy-orders.use-escrow", true);
    }

    public int getMaxBuyOrdersPerPlayer() {
        // Config-wide fallback used when LuckPerms reports no value.
        return config.getInt("buy-orders.max-orders-per-player", 5);
    }

    /**
     * Get max buy orders for a specific player, checking LuckPerms first.
     * Falls back to default config value if LuckPerms is unavailable or no data.
     */
    public int getMaxBuyOrdersPerPlayer(Player player) {
        // Check LuckPerms first
        int lpMax = LuckPermsHook.getMaxBuyOrders(player, -1);
        // A LuckPerms value of 0 is accepted, disabling buy orders for that player.
        if (lpMax >= 0) {
            return lpMax;
        }

        // Fallback to default config
        return getMaxBuyOrdersPerPlayer();
    }

    public long getBuyOrderExpiryTime() {
        // Floored at 60; the default is 604800.
        return Math.max(60, config.getLong("buy-orders.expiry-time", 604800));
    }

    public double getBuyOrderListingFee() {
        // Not clamped, unlike getListingFee, so a negative value passes through.
        return config.getDouble("buy-orders.listing-fee", 0);
    }

    public double getBuyOrderListingFeePercent() {
        // Same percent-to-fraction conversion as getSalesTax: 10 gives 0.10.
        return Math.max(0, Math.min(100, config.getDouble("buy-orders.listing-fee-percent", 0))) / 100.0;
    }

    // ── Price Deviation Guard ────────────────────────────────────────
    public boolean isPriceDeviationGuardEnabled() {
        return config.getBoolean("buy-orders.price-deviation-guard.enabled", false);
    }

    public double getMaxPriceDeviationPercent() {
        // Returned as a percentage such as 50.0, not divided by 100 like the fee and tax getters.
        return config.getDouble("buy-orders.price-deviation-guard.max-deviation-percent", 50.0);
    }

    public int getPriceDeviationSampleSize() {
        // Floored at 1, so the sample is never empty.
        return Math.max(1, config.getInt("buy-orders.price-deviation-guard.sample-size", 50));
    }

    public boolean isNbtMatchingEnabled() {
        return config.getBoolean("buy-orders.allow-nbt-matching", false);
    }

    public boolean isAggregatedBuyOrdersEnabled() {
        // Read from the gui section even though it concerns buy orders; it defaults to true.
        return config.getBoolean("gui.aggregate-buy-orders", true);
    }

    // ── Auction Type ────────────────────────────────────────────────
    public boolean isAuctionTypeAllowed() {
        return config.getBoolean("auctions.allow-auction-type", true);
    }

    public long getAuctionDefaultDuration() {
        // Default: 24 hours in seconds
        return config.getLong("auctions.auction-default-duration", 86400);
    }

    public long getAuctionMinDuration() {
        // Min: 1 hour in seconds
        return Math.max(60, config.getLong("auctions.auction-min-duration", 3600));
    }

    public long getAuctionMaxDuration() {
        // Max: 7 days in seconds
        long max = Math.max(60, config.getLong("auctions.auction-max-duration", 604800));
        long min = getAuctionMinDuration();
        // Keeps max at least min: min 3600 with a configured max of 1800 gives 3600.
        return Math.max(min, max);
    }

    public double getBidIncrementAmount() {
        // Returned as configured; no floor is applied.
        return config.getDouble("auctions.bid-increment-amount", 1.0);
    }

    public double getBidIncrementPercent() {
        // Default 5% minimum increase
        return config.getDouble("auctions.bid-increment-percent", 5.0);
    }

    public long getAntiSnipeSeconds() {
        // Time window in seconds to extend if bid is placed near end
        return config.getLong("auctions.anti-snipe-seconds", 300); // 5 minutes default
    }

    // ── Price History ────────────────────────────────────────────────
    public int getPriceHistoryDays() {
        // Clamped to 1–9: 12 becomes 9 and 0 becomes 1.
        return Math.max(1, Math.min(9, config.getInt("price-history.days", 7)));
    }

    public int getPriceHistoryAutoPurgeDays() {
        // Not clamped; returned as configured.
        return config.getInt("price-history.auto-purge-days", 90);
    }

    // ── Transaction History ──────────────────────────────────────────
    public int getTransactionPageSize() {
        return config.getInt("transactions.page-size", 10);
    }

    public int getTransactionAutoPurgeDays() {
        // Defaults to 0, unlike the 90 and 30 defaults for price history and mailbox purging.
        return config.getInt("transactions.auto-purge-days", 0);
    }

    // ── Category Materials (from categories.yml) ─────────────────────
    public List<Material> getBrowseCategoryMaterials(String categoryName) {
        // First check gui.buyorder-browse.categories
        List<String> names = config.getStringList("gui.buyorder-browse.categories." + categoryName);
        // An empty list, or one whose names are all invalid, falls through to categories.yml.
        if (names != null && !names.isEmpty()) {
            List<Material> materials = parseMaterials(names);
            if (!materials.isEmpty())
                return materials;
        }

        // Then check categories.yml
        if (categoriesConfig != null) {
            String key = categoryName.toLowerCase().replace('_', '-');
            List<String> catNames = categoriesConfig.getStringList("categories." + key + ".materials");
            // Uses the same hyphenated key normalisation as getCategoryIcon.
            if (catNames != null && !catNames.isEmpty()) {
                List<Material> materials = parseMaterials(catNames);
                if (!materials.isEmpty())
                    return materials;
            }
        }
        // Null means nothing is configured; callers must tell this apart from an empty list, which
        // this method never returns.
        return null; // null → no materials configured for this category
    }

    /**
     * Keeps valid names in their original order and drops unknown ones.
     */
    private List<Material> parseMaterials(List<String> names) {
        List<Material> materials = new ArrayList<>();
        for (String name : names) {
            try {
                materials.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return materials;
    }

    public List<AuctionCategory> getEnabledCategories() {
        List<String> names = config.getStringList("categories.enabled");
        // The main config's enabled list is used only if at least one name is a valid
        // AuctionCategory.
        if (names != null && !names.isEmpty()) {
            List<AuctionCategory> result = new ArrayList<>();
            for (String name : names) {
                try {
                    result.add(AuctionCategory.valueOf(name.toUpperCase()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (!result.isEmpty())
                return result;
        }
        // From categories.yml
        if (categoriesConfig != null) {
            ConfigurationSection cats = categoriesConfig.getConfigurationSection("categories");
            if (cats != null) {
                List<AuctionCategory> result = new ArrayList<>();
                for (String key : cats.getKeys(false)) {
                    // Reverses the hyphenated key form: "building-blocks" becomes BUILDING_BLOCKS.
                    String normalized = key.toUpperCase().replace('-', '_');
                    try {
                        result.add(AuctionCategory.valueOf(normalized));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                // Keys that match no enum constant are skipped, and an all-invalid set falls
                // through.
                if (!result.isEmpty())
                    return result;
            }
        }
        // Default: all categories
        return List.of(AuctionCategory.values());
    }

    /**
     * Get the display name for a category, checking config overrides and
     * categories.yml.
     */
    public String getCategoryDisplayName(AuctionCategory cat) {
        // First check config.yml display-names overrides
        String name = config.getString("categories.display-names." + cat.name());
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // Then check categories.yml
        if (categoriesConfig != null) {
            // Same lower-case, hyphenated key as the other categories.yml lookups.
            String key = cat.name().toLowerCase().replace('_', '-');
            String catName = categoriesConfig.getString("categories." + key + ".display-name");
            if (catName != null && !catName.isEmpty()) {
                return catName;
            }
        }
        return cat.getDisplayName();
    }

    /**
     * Get the description lines for a category from categories.yml.
     */
    public List<String> getCategoryDescription(String categoryName) {
        if (categoriesConfig != null) {
            String key = categoryName.toLowerCase().replace('_', '-');
            List<String> desc = categoriesConfig.getStringList("categories." + key + ".description");
            // Returns the stored list or an immutable empty list, never null.
            if (desc != null && !desc.isEmpty()) {
                return desc;
            }
        }
        return List.of();
    }

    /**
     * Check if a category is a catch-all (e.g., "other" category).
     */
    public boolean isCategoryCatchAll(String categoryName) {
        if (categoriesConfig != null) {
            String key = categoryName.toLowerCase().replace('_', '-');
            // A missing flag or a missing category counts as not catch-all.
            return categoriesConfig.getBoolean("categories." + key + ".catch-all", false);
        }
        return false;
    }

    /**
     * Get the categories.yml config for advanced category configuration.
     */
    public YamlConfiguration getCategoriesConfig() {
        // Null until loadCategories has run.
        return categoriesConfig;
    }

    // ── Helpers ───────────────────────────────────────────────────────
    private int getDefaultNavSlot(String element) {
        // market-demands and back-to-ah share slot 50, and unknown elements share slot 49 with
        // page-info.
        return switch (element) {
            case "filter" -> 46;
            case "my-listings" -> 47;
            case "buy-order-inbox" -> 48;
            case "page-info" -> 49;
            case "market-demands" -> 50;
            case "back-to-ah" -> 50;
            case "mailbox" -> 51;
            case "prev-page" -> 45;
            case "next-page" -> 53;
            default -> 49;
        };
    }

    private Material getDefaultNavMaterial(String element) {
        // buy-orders has a material default but no slot default, so its slot falls to 49.
        return switch (element) {
            case "prev-page", "next-page" -> Material.ARROW;
            case "filter" -> Material.HOPPER;
            case "my-listings" -> Material.WRITABLE_BOOK;
            case "buy-orders" -> Material.EMERALD;
            case "buy-order-inbox" -> Material.EMERALD;
            case "page-info" -> Material.NETHER_STAR;
            case "market-demands" -> Material.EMERALD;
            case "back-to-ah" -> Material.SPECTRAL_ARROW;
            case "mailbox" -> Material.ENDER_CHEST;
            default -> Material.BLACK_STAINED_GLASS_PANE;
        };
    }

    // ── Admin Dashboard ──────────────────────────────────────────────
    public String getAdminTabPermission(String tabKey) {
        // Any tab without its own entry requires "auction.admin".
        return config.getString("admin-dashboard.tab-permissions." + tabKey, "auction.admin");
    }

    // ── Buy Order Max Fill % ─────────────────────────────────────────
    public int getBuyOrderMaxFillPercent() {
        // Clamped to 0–100 and returned as a whole percentage, not a fraction.
        return Math.max(0, Math.min(100, config.getInt("buy-orders.max-fill-percent", 50)));
    }

    // ── Discord ──────────────────────────────────────────────────────
    public boolean isDiscordEnabled() {
        return config.getBoolean("discord.enabled", false);
    }

    public String getDiscordWebhookUrl() {
        // Empty string when unset.
        return config.getString("discord.webhook-url", "");
    }

    public boolean isDiscordEventEnabled(String event) {
        return config.getBoolean("discord.events." + event, false);
    }

    public String getDiscordFooterText() {
        return config.getString("discord.footer-text", "AuctionHouse");
    }

    public int getDiscordMaxQueueSize() {
        // Returned as configured, with no floor.
        return config.getInt("discord.max-queue-size", 100);
    }

    // ── Storage: Table Prefix ────────────────────────────────────────
    public String getTablePrefix() {
        // Table prefix, "ah_" unless overridden.
        return config.getString("storage.table-prefix", "ah_");
    }

    // ── Storage: MySQL Pool ──────────────────────────────────────────
    public int getMySQLPoolSize() {
        // The pool settings below are returned as configured, with no clamping.
        return config.getInt("storage.mysql.pool.maximum-pool-size", 10);
    }

    public int getMySQLMinIdle() {
        return config.getInt("storage.mysql.pool.minimum-idle", 2);
    }

    public long getMySQLConnectionTimeout() {
        return config.getLong("storage.mysql.pool.connection-timeout", 10000);
    }

    public long getMySQLMaxLifetime() {
        return config.getLong("storage.mysql.pool.max-lifetime", 1800000);
    }

    public long getMySQLKeepaliveTime() {
        return config.getLong("storage.mysql.pool.keepalive-time", 30000);
    }

    // ── Messages ─────────────────────────────────────────────────────
    public String getMessagePrefix() {
        return config.getString("message-prefix",
                "<gold><bold>AuctionHouse</bold></gold> <dark_gray>»</dark_gray> ");
    }

    // ── Debug ────────────────────────────────────────────────────────
    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }

    // ── Security: Lock Hold Time ─────────────────────────────────────
    public int getMaxLockHoldTime() {
        return config.getInt("security.max-lock-hold-time", 10);
    }

    // ── Listing Fee Percent ────────────────────────────────────────
    public double getListingFeePercent() {
        // Same percent-to-fraction conversion as the sales tax: 2.5 gives 0.025.
        return Math.max(0, Math.min(100, config.getDouble("auctions.listing-fee-percent", 0))) / 100.0;
    }

    // ── Mailbox ────────────────────────────────────────────────────
    public int getMailboxAutoPurgeDays() {
        // Returned as configured, with no clamping.
        return config.getInt("mailbox.auto-purge-days", 30);
    }

    public int getMaxMailboxItems() {
        return config.getInt("mailbox.max-items-per-player", 500);
    }

    /**
     * Get max mailbox items for a specific player, checking LuckPerms first.
     * Falls back to default config value if LuckPerms is unavailable or no data.
     */
    public int getMaxMailboxItems(Player player) {
        // Check LuckPerms first
        int lpMax = LuckPermsHook.getMaxMailboxItems(player, -1);
        // A LuckPerms value of 0 is accepted, taking precedence over the config default.
        if (lpMax >= 0) {
            return lpMax;
        }

        // Fallback to default config
        return getMaxMailboxItems();
    }

    public boolean isMailboxForceDeliverOnLogin() {
        // Defaults to true, so delivery on login happens unless the file disables it.
        return config.getBoolean("mailbox.force-deliver-on-login", true);
    }

    // ── Hooks Control ──────────────────────────────────────────────
    public boolean isHookEnabled(String hookKey) {
        // Unlike modules, a hook missing from the file counts as enabled.
        return config.getBoolean("hooks." + hookKey, true);
    }

    // ── GUI: Global Filler
    // ────────────────────────────────────────────────────────────
    public String getGlobalFillerMaterial() {
        // Returns the raw name; unlike getFillerMaterial it is not parsed or checked against
        // Material.
        return config.getString("gui.filler-material", "BLACK_STAINED_GLASS_PANE");
    }

    // ── Discord Embed Color ──────────────────────────────────────────
    public String getDiscordEmbedColor() {
        // Returned as a string; nothing here parses or validates it.
        return config.getString("discord.embed-color", "FFB800");
    }
}
