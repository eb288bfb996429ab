// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry: flags by lower-case
// name; new ones are accepted only until WorldGuard enables.
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.Flag;

public class SimpleFlagRegistry implements FlagRegistry {

    private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();
    private volatile boolean initialized;

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public synchronized void register(Flag<?> flag) throws FlagConflictException {
        if (initialized) throw new IllegalStateException("New flags cannot be registered at this time");
        String key = flag.getName().toLowerCase(Locale.ROOT);
        if (flags.containsKey(key)) throw new FlagConflictException("A flag already exists by the name " + flag.getName());
        flags.put(key, flag);
    }
}
