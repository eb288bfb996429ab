// Stand-in for WorldEdit's com.sk89q.worldedit.world.World (a world by name).
package com.sk89q.worldedit.world;

public interface World {

    String getName();
}
