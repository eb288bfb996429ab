// Stand-in for the Paper API's org.bukkit.OfflinePlayer (only the members the plugin calls).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    /** May be null for a player this server has never seen. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    /** Milliseconds since the epoch; 0 if the player never played here. */
    long getFirstPlayed();

    long getLastPlayed();
}
