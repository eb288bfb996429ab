// Stand-in for Minecraft's net.minecraft.client.gui.Font: every character is 6 pixels wide (the usual default glyph).
package net.minecraft.client.gui;

public class Font {

    public final int lineHeight = 9;

    public int width(String text) {
        // Every character counts 6 here; Minecraft measures each glyph's width.
        return text.length() * 6;
    }
}
