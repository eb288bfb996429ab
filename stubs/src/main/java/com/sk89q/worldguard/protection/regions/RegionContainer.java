// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionContainer (only the member the plugin calls).
package com.sk89q.worldguard.protection.regions;

public abstract class RegionContainer {

    public abstract RegionQuery createQuery();
}
