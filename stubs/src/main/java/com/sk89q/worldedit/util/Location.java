// Stand-in for WorldEdit's com.sk89q.worldedit.util.Location: a world (extent) and a position (only the
// constructor: the stand-in region query reads neither).
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.world.World;

public class Location {

    public Location(World extent, double x, double y, double z) {
    }
}
