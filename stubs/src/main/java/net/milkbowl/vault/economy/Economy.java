// Stand-in for Vault's net.milkbowl.vault.economy.Economy (only the members an economy bridge calls). An economy
// plugin registers its implementation with the ServicesManager.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    String getName();

    /** The amount as the economy shows it, e.g. "$3.46". */
    String format(double amount);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
