// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (the vanilla blocks the stand-ins and the mod name).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {

    /**
     * Both are plain Blocks here; Minecraft makes AIR an AirBlock and LECTERN a LecternBlock.
     */
    public static final Block AIR = register("air");
    public static final Block LECTERN = register("lectern");

    private Blocks() {}

    private static Block register(String name) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key.location(), new Block(BlockBehaviour.Properties.of().setId(key)));
    }
}
