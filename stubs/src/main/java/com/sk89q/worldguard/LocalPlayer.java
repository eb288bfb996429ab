// Stand-in for WorldGuard's com.sk89q.worldguard.LocalPlayer: a player as region queries see them (no members:
// the stand-in region query asks nothing of them).
package com.sk89q.worldguard;

public interface LocalPlayer {
}
