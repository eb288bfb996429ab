// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment (the physical side the loader runs on).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {

    /** Set by whoever starts the game; a physical client runs its own server too. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}

    public static Dist getDist() {
        return dist;
    }
}
