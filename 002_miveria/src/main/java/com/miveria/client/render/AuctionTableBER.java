/*
 * Draws an emerald hovering over each auction table, turning and bobbing with world game time. The
 * game gets a render state from createRenderState and then calls submit. submit refills one reused
 * item state with the emerald's ground model, transforms the pose stack and passes the item to the
 * node collector with the render state's light.
 */
package com.miveria.client.render;

import com.miveria.blockentity.AuctionTableBlockEntity;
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
import net.minecraft.world.item.Items;

public class AuctionTableBER
        implements BlockEntityRenderer<AuctionTableBlockEntity, AuctionTableRenderState> {

    private static final ItemStack EMERALD = new ItemStack(Items.EMERALD);

    private final ItemModelResolver itemModelResolver;
    /**
     * One state is reused for every call, so submit clears it before resolving the model again.
     */
    private final ItemStackRenderState emeraldState = new ItemStackRenderState();

    public AuctionTableBER(BlockEntityRendererProvider.Context ctx) {
        this.itemModelResolver = Minecraft.getInstance().getItemModelResolver();
    }

    @Override
    public AuctionTableRenderState createRenderState() {
        return new AuctionTableRenderState();
    }

    @Override
    public void submit(
            AuctionTableRenderState rs,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            CameraRenderState cameraRenderState
    ) {
        // Build the emerald ItemStackRenderState
        emeraldState.clear();
        itemModelResolver.updateForTopItem(
                emeraldState,
                EMERALD,
                ItemDisplayContext.GROUND,
                Minecraft.getInstance().level,
                null,
                0
        );

        float t = (Minecraft.getInstance().level == null) ? 0f : Minecraft.getInstance().level.getGameTime();
        // Example: t = 100 gives bob = 0.08 * sin(12), about -0.043, and rot = 400 % 360 = 40
        // degrees; the bob repeats about every 52 ticks and a full turn takes 90.
        float bob = Mth.sin(t * 0.12f) * 0.08f;
        float rot = (t * 4.0f) % 360.0f;

        poseStack.pushPose();

        // Float above the block + slow turn + slight bob
        poseStack.translate(0.5, 1.25 + bob, 0.5);
        // The translate comes first, so the rotation spins the item about the block centre and not
        // about its corner.
        poseStack.mulPose(Axis.YP.rotationDegrees(rot));
        poseStack.scale(0.65f, 0.65f, 0.65f);

        // Submit to command pipeline (no MultiBufferSource/LevelRenderer needed)
        emeraldState.submit(poseStack, nodeCollector, rs.lightCoords, 0, 0);

        poseStack.popPose();
    }
}
