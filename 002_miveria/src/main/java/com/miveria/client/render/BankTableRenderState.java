/*
 * Render state for the bank table renderer, adding a float time to the inherited block data.
 */
package com.miveria.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public class BankTableRenderState extends BlockEntityRenderState {
    public float time;
}
