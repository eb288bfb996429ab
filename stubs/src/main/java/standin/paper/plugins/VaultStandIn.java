// Stand-in for Vault with an economy plugin behind it: on enable it registers an Economy with the ServicesManager
// whose balances are kept in memory (the console's "money" line sets them).
package standin.paper.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Vault, which only passes on an Economy that a separate economy plugin registers, this
 * stub registers its own Economy on enable. Its balances are held in memory, an unknown player
 * reads as 0, and withdrawing or depositing a negative amount fails.
 */
public class VaultStandIn extends JavaPlugin {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    private final Economy economy = new Economy() {
        @Override
        public String getName() {
            return "Balance Book";
        }

        @Override
        public String format(double amount) {
            return String.format(Locale.ROOT, "$%,.2f", amount);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return getBalance(player) >= amount;
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot withdraw negative funds");
            synchronized (balances) {
                double balance = getBalance(player);
                if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
                balances.put(player.getUniqueId(), balance - amount);
                return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
            }
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot deposit negative funds");
            synchronized (balances) {
                double balance = getBalance(player) + amount;
                balances.put(player.getUniqueId(), balance);
                return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
            }
        }
    };

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    public Economy getEconomy() {
        return economy;
    }

    public void setBalance(UUID player, double amount) {
        balances.put(player, amount);
    }
}
