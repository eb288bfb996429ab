// Stand-in for PlayerPoints' org.black_ixx.playerpoints.PlayerPointsAPI: whole-number points per player, kept in
// memory (only the members the plugin calls).
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPointsAPI {

    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    public int look(UUID playerId) {
        return points.getOrDefault(playerId, 0);
    }

    /** False, and nothing taken, if the amount is not positive or the player has fewer points. */
    public boolean take(UUID playerId, int amount) {
        if (amount <= 0) return false;
        boolean[] done = {false};
        points.compute(playerId, (k, v) -> {
            int have = v == null ? 0 : v;
            if (have < amount) return v;
            done[0] = true;
            return have - amount;
        });
        return done[0];
    }

    public boolean give(UUID playerId, int amount) {
        if (amount <= 0) return false;
        points.merge(playerId, amount, Integer::sum);
        return true;
    }

    public boolean set(UUID playerId, int amount) {
        if (amount < 0) return false;
        points.put(playerId, amount);
        return true;
    }
}
