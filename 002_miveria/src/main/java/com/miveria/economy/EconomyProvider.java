package com.miveria.economy;

import org.bukkit.OfflinePlayer;

/**
 * Abstraction layer for economy operations.
 * Allows the plugin to work with different economy backends.
 */
public interface EconomyProvider {

    /**
     * Get the name of this economy provider (for display/debugging).
     */
    String getName();

    /**
     * Check if a player has at least the given amount.
     */
    boolean has(OfflinePlayer player, double amount);

    /**
     * Withdraw an amount from a player's balance.
     *
     * @return true if the withdrawal was successful
     */
    boolean withdraw(OfflinePlayer player, double amount);

    /**
     * Deposit an amount into a player's balance.
     *
     * @return true if the deposit was successful
     */
    boolean deposit(OfflinePlayer player, double amount);

    /**
     * Format a currency amount as a display string.
     */
    String format(double amount);
}
