// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.Flag.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {

    private final String name;

    protected Flag(String name) {
        if (name == null || !name.matches("[:A-Za-z0-9\\-]{1,40}")) throw new IllegalArgumentException("Flag name invalid: " + name);
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /** The value where no region sets the flag, or null. */
    public T getDefault() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name='" + name + "'}";
    }
}
