package com.miveria.economy;

import com.miveria.model.AuctionCategory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;

/**
 * Routes economy operations to category-specific providers.
 * If a category doesn't have a dedicated provider, the default is used.
 * Implements EconomyProvider for use as a drop-in replacement.
 */
public class CategoryEconomyRouter implements EconomyProvider {

    private final EconomyProvider defaultProvider;
    private final Map<AuctionCategory, EconomyProvider> categoryProviders;

    public CategoryEconomyRouter(EconomyProvider defaultProvider,
                                  Map<AuctionCategory, EconomyProvider> categoryProviders) {
        this.defaultProvider = defaultProvider;
        // EnumMap copies the caller's map, so later changes to that map do not affect routing. An
        // empty map gives an empty EnumMap, as EnumMap's copy throws for an empty plain map.
        Map<AuctionCategory, EconomyProvider> copy = new EnumMap<>(AuctionCategory.class);
        copy.putAll(categoryProviders);
        this.categoryProviders = Collections.unmodifiableMap(copy);
    }

    /**
     * Get the economy provider for a specific category.
     */
    public EconomyProvider getProviderFor(AuctionCategory category) {
        // A category with no entry, and also a null category, resolves to the default provider.
        return categoryProviders.getOrDefault(category, defaultProvider);
    }

    /**
     * Get the default provider.
     */
    public EconomyProvider getDefaultProvider() {
        return defaultProvider;
    }

    @Override
    public String getName() {
        return "Multi-Provider Router (default: " + defaultProvider.getName() + ")";
    }

    // ── Default category operations ──

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return defaultProvider.has(player, amount);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return defaultProvider.withdraw(player, amount);
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        return defaultProvider.deposit(player, amount);
    }

    @Override
    public String format(double amount) {
        return defaultProvider.format(amount);
    }

    // ── Category-specific operations ──

    /**
     * Check if the player has sufficient funds in the category-specific provider.
     */
    public boolean has(OfflinePlayer player, double amount, AuctionCategory category) {
        return getProviderFor(category).has(player, amount);
    }

    /**
     * Withdraw from the category-specific provider.
     */
    public boolean withdraw(OfflinePlayer player, double amount, AuctionCategory category) {
        return getProviderFor(category).withdraw(player, amount);
    }

    /**
     * Deposit to the category-specific provider.
     */
    public boolean deposit(OfflinePlayer player, double amount, AuctionCategory category) {
        return getProviderFor(category).deposit(player, amount);
    }

    /**
     * Format using the category-specific provider.
     */
    public String format(double amount, AuctionCategory category) {
        return getProviderFor(category).format(amount);
    }
}
