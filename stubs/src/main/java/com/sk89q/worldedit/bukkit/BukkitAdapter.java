// Stand-in for WorldEdit's com.sk89q.worldedit.bukkit.BukkitAdapter (only the members the plugin calls).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {

    private BukkitAdapter() {}

    public static World adapt(org.bukkit.World world) {
        return world::getName;
    }

    public static Location adapt(org.bukkit.Location location) {
        // Yaw and pitch are dropped, which WorldEdit's adapter carries over.
        return new Location(location.getWorld() == null ? null : adapt(location.getWorld()), location.getX(), location.getY(), location.getZ());
    }
}
