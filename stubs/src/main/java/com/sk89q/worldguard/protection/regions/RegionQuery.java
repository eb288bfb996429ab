// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionQuery: the state of flags at a place
// for a player. The platform supplies what its regions set; unset flags take their default.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public abstract class RegionQuery {

    /** The value the regions at the location set for the flag and player, or null where none sets it. */
    protected abstract StateFlag.State queryValue(Location location, LocalPlayer player, StateFlag flag);

    /** The flags' states combined (DENY over ALLOW), each flag's default where no region sets it. */
    public StateFlag.State queryState(Location location, LocalPlayer player, StateFlag... flags) {
        StateFlag.State[] states = new StateFlag.State[flags.length];
        for (int i = 0; i < flags.length; i++) {
            StateFlag.State value = queryValue(location, player, flags[i]);
            states[i] = value != null ? value : flags[i].getDefault();
        }
        return StateFlag.combine(states);
    }

    public boolean testState(Location location, LocalPlayer player, StateFlag... flags) {
        return StateFlag.test(queryState(location, player, flags));
    }
}
