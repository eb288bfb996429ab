// Stand-in for WorldEdit's com.sk89q.worldedit.util.Location: a world (extent) and a position.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.world.World;

public class Location {

    private final World extent;
    private final double x, y, z;

    public Location(World extent, double x, double y, double z) {
        this.extent = extent;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getExtent() {
        return extent;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
