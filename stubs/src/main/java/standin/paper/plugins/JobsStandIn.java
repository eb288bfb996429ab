// Stand-in for the Jobs plugin: the console's "jobs NAME" line stands for a job action of the player, for which Jobs
// fires its pre-payment event and pays unless a handler cancelled it.
package standin.paper.plugins;

import com.gamingmesh.jobs.api.JobsPrePaymentEvent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class JobsStandIn extends JavaPlugin {

    public void pay(Player player) {
        JobsPrePaymentEvent event = new JobsPrePaymentEvent(player);
        getServer().getPluginManager().callEvent(event);
        // Only logs; no money is actually paid here, unlike Jobs.
        getLogger().info(event.isCancelled() ? "Payment to " + player.getName() + " cancelled" : "Paid " + player.getName() + " for a job action");
    }
}
