// Stand-in for the WorldGuard plugin: a platform whose region query gives, for each flag, the one answer the
// console's "flag" line set (none by default, so flags keep their defaults).
package standin.paper.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

public class WorldGuardStandIn extends WorldGuardPlugin {

    private final Map<String, StateFlag.State> answers = new ConcurrentHashMap<>();

    @Override
    public void onLoad() {
        RegionQuery query = new RegionQuery() {
            @Override
            protected StateFlag.State queryValue(Location location, LocalPlayer player, StateFlag flag) {
                // Ignores location and player, so one answer holds everywhere, unlike WorldGuard's
                // per-region flags.
                return answers.get(flag.getName());
            }
        };
        RegionContainer container = new RegionContainer() {
            @Override
            public RegionQuery createQuery() {
                return query;
            }
        };
        WorldGuard.getInstance().setPlatform(() -> container);
    }

    @Override
    public void onDisable() {
        WorldGuard.getInstance().setPlatform(null);
    }

    /** allow, deny, or none (the flag's default). */
    public void setAnswer(String flag, String state) {
        if (state.equalsIgnoreCase("none")) answers.remove(flag);
        else answers.put(flag, StateFlag.State.valueOf(state.toUpperCase(Locale.ROOT)));
    }
}
