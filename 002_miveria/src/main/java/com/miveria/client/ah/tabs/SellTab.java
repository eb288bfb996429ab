/*
 * Draws the local player's inventory as a 9×4 grid of slots and lets a left click choose the slot
 * to sell, storing its inventory index in AHState.selectedSlot and resetting sellQty to 1. init
 * supplies the panel origin and scale. render pushes a pose that translates to the panel and
 * scales by uiScale, so the grid is drawn in unscaled panel coordinates. mx and my undo that
 * transform on mouse positions, so hover and click tests match the drawn squares. Wheel input is
 * not handled.
 */
package com.miveria.client.ah.tabs;

import com.miveria.client.ah.AHState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

public class SellTab implements AHTab {

    private final AHState state;

    // Кэш layout
    private int px, py, pw, ph;
    /**
     * Used as a divisor in mx and my, so it must not be zero; it stays 1 until init sets it.
     */
    private float uiScale = 1.0f;

    // ===== Layout =====
    // grid top-left in panel coords
    private static final int GRID_X_OFF = 90;   // ← gridX
    private static final int GRID_Y_OFF = 130;  // ← gridY

    // grid geometry
    private static final int SLOT_SIZE = 18;
    private static final int COLS = 9;
    private static final int ROWS = 4; // 3 main + 1 hotbar

    // icon offset inside slot
    private static final int ICON_PAD = 1;

    public SellTab(AHState state) {
        this.state = state;
    }

    // Textures
    private static final ResourceLocation SLOT_BG =
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "textures/gui/slot_bg.png");
    private static final ResourceLocation SLOT_BG_HOVER =
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "textures/gui/slot_bg_hover.png");
    private static final ResourceLocation SLOT_BG_SELECTED =
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "textures/gui/slot_bg_selected.png");

    @Override
    public void init(int panelX, int panelY, int panelW, int panelH, float uiScale) {
        this.px = panelX;
        this.py = panelY;
        this.pw = panelW;
        this.ph = panelH;
        this.uiScale = uiScale;
    }

    // mouse -> panel coords
    private int mx(double mouseX) {
        // Inverse of the render transform, e.g. px 100, scale 2 and mouseX 300 give 100. The cast
        // drops the fraction.
        return (int) ((mouseX - px) / uiScale);
    }

    private int my(double mouseY) {
        return (int) ((mouseY - py) / uiScale);
    }

    // ===== slot index mapping =====
    //
    // rows:
    // 0,1,2 -> MAIN inventory indexes 9..35
    // 3 -> HOTBAR indexes 0..8
    int gridX = GRID_X_OFF;
    int gridY = GRID_Y_OFF;

    /**
     * Rows 0 to 2 map to main inventory slots and row 3 maps to the hotbar, which puts the hotbar
     * at the bottom. For example r 1, c 4 gives 9 + 9 + 4 = 22, and r 3, c 4 gives 4.
     */
    private int slotIndex(int r, int c) {
        return r < 3
                ? 9 + r * 9 + c
                : c;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player there is no inventory to show, so nothing is drawn.
        if (player == null) return;

        Inventory inv = player.getInventory();

        int mx = mx(mouseX);
        int my = my(mouseY);

        Matrix3x2fStack ms = gfx.pose();
        // Paired with popMatrix at the end so the translate and scale do not affect later drawing.
        ms.pushMatrix();
        ms.translate(px, py);
        ms.scale(uiScale, uiScale);

        int gridX = GRID_X_OFF;
        int gridY = GRID_Y_OFF;

        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int slotIdx = slotIndex(r, c);

                int sx = gridX + c * SLOT_SIZE;
                int sy = gridY + r * SLOT_SIZE;

                // Compared in panel coordinates, which both mx and my and the slot positions use
                // here.
                boolean hovered = mx >= sx && mx < sx + SLOT_SIZE && my >= sy && my < sy + SLOT_SIZE;
                boolean selected = (slotIdx == state.selectedSlot);

                // background
                ResourceLocation bg = SLOT_BG;
                // Selected takes priority over hovered when both are true.
                if (selected) bg = SLOT_BG_SELECTED;
                else if (hovered) bg = SLOT_BG_HOVER;

                gfx.blit(RenderPipelines.GUI_TEXTURED, bg, sx, sy, 0.0F, 0.0F, SLOT_SIZE, SLOT_SIZE, SLOT_SIZE, SLOT_SIZE);

                // item + count
                ItemStack stack = inv.getItem(slotIdx);
                if (!stack.isEmpty()) {
                    gfx.renderItem(stack, sx + ICON_PAD, sy + ICON_PAD);
                    String overlay = stack.getCount() > 1 ? String.valueOf(stack.getCount()) : "";
                    gfx.renderItemDecorations(Minecraft.getInstance().font, stack, sx + ICON_PAD, sy + ICON_PAD, overlay);
                }
            }
        }

        ms.popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) return false;

        int mx = mx(event.x());
        int my = my(event.y());

        int gridX = GRID_X_OFF;
        int gridY = GRID_Y_OFF;
        int gridW = COLS * SLOT_SIZE;
        int gridH = ROWS * SLOT_SIZE;

        // The grid covers 162 × 72 panel units. For example mx 120 and my 150 give c = 30/18 = 1
        // and r = 20/18 = 1, which is slot 9 + 9 + 1 = 19.
        if (mx >= gridX && mx < gridX + gridW && my >= gridY && my < gridY + gridH) {
            int c = (mx - gridX) / SLOT_SIZE;
            int r = (my - gridY) / SLOT_SIZE;
            state.selectedSlot = slotIndex(r, c);
            // Each new selection starts again at a quantity of 1.
            state.sellQty = 1;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Returning false leaves the scroll event unconsumed.
        return false;
    }
}
