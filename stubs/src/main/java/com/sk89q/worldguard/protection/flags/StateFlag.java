// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.StateFlag: an allow/deny flag.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {

    public enum State {
        ALLOW, DENY
    }

    private final boolean def;

    public StateFlag(String name, boolean def) {
        super(name);
        this.def = def;
    }

    @Override
    public State getDefault() {
        return def ? State.ALLOW : null;
    }

    /** DENY if any state denies, else ALLOW if any allows, else null. */
    public static State combine(State... states) {
        State result = null;
        for (State s : states) {
            if (s == State.DENY) return State.DENY;
            if (s == State.ALLOW) result = State.ALLOW;
        }
        return result;
    }

    /** True only if no state denies and some state allows. */
    public static boolean test(State... states) {
        return combine(states) == State.ALLOW;
    }
}
