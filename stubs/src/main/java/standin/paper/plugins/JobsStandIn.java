// Stand-in for the Jobs plugin: its presence under that name.
package standin.paper.plugins;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class JobsStandIn extends JavaPlugin {

    public void pay(Player player) {
        throw new IllegalArgumentException("The Jobs stand-in fires no events yet");
    }
}
