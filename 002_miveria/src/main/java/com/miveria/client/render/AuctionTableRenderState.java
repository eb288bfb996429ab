/*
 * Render state for the auction table renderer, adding a float time to the inherited block data.
 */
package com.miveria.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public class AuctionTableRenderState extends BlockEntityRenderState {
    public float time;
}
