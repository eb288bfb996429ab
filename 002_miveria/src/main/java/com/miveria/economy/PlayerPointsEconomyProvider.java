/*
 * Backs the economy interface with PlayerPoints integer balances, keyed by player UUID. Every
 * amount is cast to int, which drops the fraction toward zero, so 9.99 is handled as 9.
 */
package com.miveria.economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.OfflinePlayer;

/**
 * Economy provider that uses PlayerPoints as the backing currency.
 * Points are integer-based, so amounts are truncated to integer.
 */
public class PlayerPointsEconomyProvider implements EconomyProvider {

    private final PlayerPointsAPI api;

    public PlayerPointsEconomyProvider(PlayerPoints playerPoints) {
        this.api = playerPoints.getAPI();
    }

    @Override
    public String getName() {
        return "PlayerPoints";
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        int points = api.look(player.getUniqueId());
        // The check uses the truncated amount, so a balance of 9 passes a check for 9.99.
        return points >= (int) amount;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        // Amounts that truncate to zero or below succeed without calling the API, so a 0.5
        // withdrawal takes nothing and reports success.
        int intAmount = (int) amount;
        if (intAmount <= 0)
            return true;
        // The API's boolean result is returned directly as the success flag.
        return api.take(player.getUniqueId(), intAmount);
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        int intAmount = (int) amount;
        if (intAmount <= 0)
            return true;
        return api.give(player.getUniqueId(), intAmount);
    }

    @Override
    public String format(double amount) {
        return ((int) amount) + " Points";
    }
}
