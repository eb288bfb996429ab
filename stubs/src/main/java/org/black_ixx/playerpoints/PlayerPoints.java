// Stand-in for PlayerPoints' org.black_ixx.playerpoints.PlayerPoints: the plugin (load it under the name
// "PlayerPoints"), which hands out its API.
package org.black_ixx.playerpoints;

import org.bukkit.plugin.java.JavaPlugin;

public class PlayerPoints extends JavaPlugin {

    private final PlayerPointsAPI api = new PlayerPointsAPI();

    public PlayerPointsAPI getAPI() {
        return api;
    }
}
