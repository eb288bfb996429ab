// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState (the packed light).
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {

    public int lightCoords;
}
