// Stand-in for the Paper server's offline player (CraftOfflinePlayer): a UUID, with the name and play times the server
// remembers for it.
package standin.paper;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final UUID uuid;
    private final String name;

    /** The name is the one asked for by name; a lookup by UUID knows only the name of a player who played here. */
    StandInOfflinePlayer(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public String getName() {
        StandInServer.Known known = server.known(uuid);
        return known != null ? known.name : name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public long getFirstPlayed() {
        StandInServer.Known known = server.known(uuid);
        return known == null ? 0 : known.first;
    }

    @Override
    public long getLastPlayed() {
        StandInServer.Known known = server.known(uuid);
        return known == null ? 0 : known.last;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && uuid.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
