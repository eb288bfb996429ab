// Stand-in for WorldGuard's com.sk89q.worldguard.WorldGuard: the flag registry and the platform that answers
// region queries (set by the WorldGuard plugin).
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;

public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    private final SimpleFlagRegistry flagRegistry = new SimpleFlagRegistry();
    private volatile WorldGuardPlatform platform;

    private WorldGuard() {}

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }

    public WorldGuardPlatform getPlatform() {
        // An unset platform throws IllegalStateException here; WorldGuard's own null check throws
        // NullPointerException.
        if (platform == null) throw new IllegalStateException("WorldGuard is not loaded");
        return platform;
    }

    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = platform;
    }
}
