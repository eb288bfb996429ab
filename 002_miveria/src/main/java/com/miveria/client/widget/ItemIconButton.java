/*
 * Vanilla button that draws its normal background, then an item icon centred over it.
 */
package com.miveria.client.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A button without a label that shows an item icon centred on its face.
 */
public class ItemIconButton extends Button {
    private final ItemStack icon;

    public ItemIconButton(int x, int y, int width, int height, ItemStack icon, Button.OnPress onPress) {
        super(x, y, width, height, Component.empty(), onPress, DEFAULT_NARRATION);
        this.icon = icon;
    }

    @Override
    protected void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(gfx, mouseX, mouseY, partialTick);
        // Item icons are 16 pixels square; a 20x20 button at (100, 50) draws the icon at (102,
        // 52), and an odd margin is rounded down.
        gfx.renderItem(icon, getX() + (getWidth() - 16) / 2, getY() + (getHeight() - 16) / 2);
    }
}
