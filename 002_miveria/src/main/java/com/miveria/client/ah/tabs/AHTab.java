package com.miveria.client.ah.tabs;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * One tab of the auction screen. The screen lays it out again on every init and passes on the mouse input its
 * own widgets leave unhandled.
 */
public interface AHTab {
    /**
     * Runs again on every screen init, so widgets must be rebuilt here, not added to.
     */
    void init(int panelX, int panelY, int panelW, int panelH, float uiScale);

    void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick);

    boolean mouseClicked(MouseButtonEvent event, boolean doubleClick);

    boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical);
}
