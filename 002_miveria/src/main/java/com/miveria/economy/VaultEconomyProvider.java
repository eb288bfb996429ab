/*
 * Adapts the Vault Economy service to EconomyProvider by passing each call straight through.
 * Withdraw and deposit reduce Vault's EconomyResponse to a boolean through transactionSuccess.
 */
package com.miveria.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;

/**
 * Economy provider backed by whatever economy plugin is registered with Vault.
 */
public class VaultEconomyProvider implements EconomyProvider {

    private final Economy economy;

    public VaultEconomyProvider(Economy economy) {
        this.economy = economy;
    }

    @Override
    public String getName() {
        return "Vault (" + economy.getName() + ")";
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // Only checks the balance and reserves nothing, so a later withdraw can still report
        // failure.
        return economy.has(player, amount);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        // The response's error message is dropped; callers see only false on failure.
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    @Override
    public String format(double amount) {
        return economy.format(amount);
    }
}
