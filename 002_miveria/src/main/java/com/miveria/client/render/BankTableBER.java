/*
 * Draws the DOLLAR_SIGN item hovering over each bank table, with the same height, scale, turn and
 * bob as the auction table. submit stops when no level is loaded. Otherwise it builds a new stack,
 * resolves its ground model into a reused item state, transforms the pose stack inside a push/pop
 * pair and submits the item with a fixed light value.
 */
package com.miveria.client.render;

import com.miveria.AuctionHouse;
import com.miveria.blockentity.BankTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BankTableBER
        implements BlockEntityRenderer<BankTableBlockEntity, BankTableRenderState> {

    private final ItemModelResolver itemModelResolver;
    private final ItemStackRenderState itemState = new ItemStackRenderState();

    public BankTableBER(BlockEntityRendererProvider.Context ctx) {
        this.itemModelResolver = Minecraft.getInstance().getItemModelResolver();
    }

    @Override
    public BankTableRenderState createRenderState() {
        return new BankTableRenderState();
    }

    @Override
    public void submit(
            BankTableRenderState rs,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            CameraRenderState cameraRenderState
    ) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is no game time to drive the motion, so nothing is drawn that
        // frame.
        if (mc.level == null) return;

        ItemStack stack = new ItemStack(AuctionHouse.DOLLAR_SIGN.get());

        itemState.clear();
        itemModelResolver.updateForTopItem(
                itemState,
                stack,
                ItemDisplayContext.GROUND,
                mc.level,
                null,
                0
        );

        float t = (float) mc.level.getGameTime();
        float bob = Mth.sin(t * 0.12f) * 0.08f;
        float rot = (t * 4.0f) % 360.0f;

        poseStack.pushPose();

        poseStack.translate(0.5, 1.25 + bob, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(rot));
        poseStack.scale(0.65f, 0.65f, 0.65f);

        // A fixed value is used instead of rs.lightCoords, so the item's light does not follow the
        // table's surroundings.
        final int light = 15728880;
        itemState.submit(poseStack, nodeCollector, light, 0, 0);

        poseStack.popPose();
    }
}
