/*
 * After each GUI render, draws a centred hint on the HUD when the crosshair targets an auction
 * table block within reach.
 */
package com.miveria.client;

import com.miveria.AuctionHouse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class AHClientOverlay {

    /**
     * Reach in blocks, compared squared against the distance to the block centre, so 16 is the
     * limit: a squared distance of 20 hides the hint.
     */
    private static final double RANGE = 4.0;

    private AHClientOverlay() {}

    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Stops when the crosshair hits no block, so the position read below always belongs to a
        // block.
        if (!(mc.hitResult instanceof BlockHitResult bhr)) return;
        if (mc.hitResult.getType() != HitResult.Type.BLOCK) return;

        BlockPos pos = bhr.getBlockPos();

        if (mc.level.getBlockState(pos).getBlock() != AuctionHouse.AUCTION_TABLE.get()) return;
        
        double distSq = mc.player.distanceToSqr(
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (distSq > RANGE * RANGE) return;

        GuiGraphics gfx = event.getGuiGraphics();
        String text = "Right click to open Auction House";
        int w = mc.font.width(text);
        // Centred horizontally, 24 pixels below the screen middle; text 150 wide on a 400-wide GUI
        // starts at x 125.
        int x = (gfx.guiWidth() - w) / 2;
        int y = (gfx.guiHeight() / 2) + 24;

        // The backdrop is padded 4 pixels around the text on every side.
        gfx.fill(x - 4, y - 4, x + w + 4, y + mc.font.lineHeight + 4, 0x66000000);
        gfx.drawString(mc.font, text, x, y, 0xFFFFFFFF);
    }
}
