// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.registry.FlagRegistry.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

public interface FlagRegistry {

    /** Throws FlagConflictException if a flag of that name exists, IllegalStateException once WorldGuard has enabled. */
    void register(Flag<?> flag) throws FlagConflictException;
}
