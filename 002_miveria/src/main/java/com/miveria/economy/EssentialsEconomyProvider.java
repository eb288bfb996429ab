/*
 * Implements the plugin's economy interface on top of EssentialsX balances, looking up the
 * player's user record by UUID on every call. Amounts arrive as doubles and are converted to
 * BigDecimal for comparison and arithmetic. A missing user or any exception from the balance calls
 * is reported as false rather than thrown.
 */
package com.miveria.economy;

import com.earth2me.essentials.User;

import java.math.BigDecimal;

import net.ess3.api.IEssentials;

import org.bukkit.OfflinePlayer;

/**
 * Economy provider that directly integrates with EssentialsX,
 * reading and writing balances through the EssentialsX User API.
 */
public class EssentialsEconomyProvider implements EconomyProvider {

    private final IEssentials essentials;

    public EssentialsEconomyProvider(IEssentials essentials) {
        this.essentials = essentials;
    }

    @Override
    public String getName() {
        return "EssentialsX";
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        User user = essentials.getUser(player.getUniqueId());
        if (user == null) return false;
        try {
            // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 compares as
            // exactly 0.1 rather than its binary expansion.
            return user.getMoney().compareTo(BigDecimal.valueOf(amount)) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        User user = essentials.getUser(player.getUniqueId());
        if (user == null) return false;
        try {
            BigDecimal current = user.getMoney();
            BigDecimal cost = BigDecimal.valueOf(amount);
            // A withdrawal never takes the balance below zero: with a balance of 5.00 and a cost
            // of 7.50 it returns false and leaves the balance unchanged.
            if (current.compareTo(cost) < 0) return false;
            user.setMoney(current.subtract(cost));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        User user = essentials.getUser(player.getUniqueId());
        if (user == null) return false;
        try {
            user.setMoney(user.getMoney().add(BigDecimal.valueOf(amount)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String format(double amount) {
        // Formatting does not consult EssentialsX currency settings; it always gives a dollar sign
        // and two decimals, so 1234.5 becomes $1234.50, with the decimal separator taken from the
        // JVM default locale.
        return String.format("$%.2f", amount);
    }
}
