// Stand-in for the PlaceholderAPI plugin: its presence under that name (the expansions register with the
// PlaceholderAPI stand-in class; the console's "papi" line resolves text through them).
package standin.paper.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiStandIn extends JavaPlugin {
}
