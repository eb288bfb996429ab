// Stand-in for WorldGuard's com.sk89q.worldguard.bukkit.WorldGuardPlugin: the plugin (loaded under the name
// "WorldGuard"). A stand-in subclass sets the platform that answers region queries.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {

    private static WorldGuardPlugin inst;

    public WorldGuardPlugin() {
        inst = this;
    }

    public static WorldGuardPlugin inst() {
        return inst;
    }

    /** Flags can be registered until WorldGuard enables. */
    @Override
    public void onEnable() {
        ((SimpleFlagRegistry) WorldGuard.getInstance().getFlagRegistry()).setInitialized(true);
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer() {
        };
    }
}
