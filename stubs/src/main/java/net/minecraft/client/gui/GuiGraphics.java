// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: it draws nothing and records each call as a
// line of text ("kind x,y wxh what"), placed where the current pose puts it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphics {

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> drawn = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public Matrix3x2fStack pose() { return pose; }

    public List<String> drawn() { return drawn; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Minecraft swaps reversed corners before filling; this stub records them as given, so a
        // reversed box shows a negative size.
        record("fill", x1, y1, x2, y2, String.format("#%08X", color));
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        record("text", x, y, x + font.width(text), y + font.lineHeight, '"' + text + '"');
    }

    public void drawString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x, y, color);
    }

    public void blit(RenderPipeline pipeline, ResourceLocation texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        record("blit", x, y, x + width, y + height, texture.toString());
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        record("scissor", x1, y1, x2, y2, "on");
    }

    public void disableScissor() {
        drawn.add("scissor off");
    }

    public void renderItem(ItemStack stack, int x, int y) {
        record("item", x, y, x + 16, y + 16, stack.toString());
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        // With null text Minecraft still shows the stack's count when it is not 1, and draws
        // durability bars; this stub records only given text.
        if (countText != null && !countText.isEmpty()) record("count", x, y, x + 16, y + 16, countText);
    }

    private void record(String kind, int x1, int y1, int x2, int y2, String what) {
        Vector2f from = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f to = pose.transformPosition(x2, y2, new Vector2f());
        drawn.add(kind + " " + Math.round(from.x) + "," + Math.round(from.y) + " "
                + Math.round(to.x - from.x) + "x" + Math.round(to.y - from.y) + " " + what);
    }
}
