// Stand-in for the EssentialsX plugin: a user record with a balance (in memory) for each player who played here.
package standin.paper.plugins;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.earth2me.essentials.User;

import net.ess3.api.IEssentials;
import net.ess3.api.MaxMoneyException;

import org.bukkit.plugin.java.JavaPlugin;

public class EssentialsStandIn extends JavaPlugin implements IEssentials {

    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    /** Null for a player who never played here, as Essentials keeps no record of them. */
    @Override
    public User getUser(UUID uuid) {
        return getServer().getOfflinePlayer(uuid).getName() == null && !users.containsKey(uuid) ? null : account(uuid);
    }

    public User account(UUID uuid) {
        // New users start at zero here; Essentials gives them its configured starting balance.
        return users.computeIfAbsent(uuid, id -> new User(id, BigDecimal.ZERO));
    }

    public void setMoney(UUID uuid, double amount) {
        try {
            account(uuid).setMoney(BigDecimal.valueOf(amount));
        } catch (MaxMoneyException e) {
            throw new IllegalArgumentException("Over Essentials' max-money");
        }
    }
}
