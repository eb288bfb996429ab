// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window (only the GUI-scaled size).
package com.mojang.blaze3d.platform;

public record Window(int width, int height) {

    public int getGuiScaledWidth() { return width; }

    public int getGuiScaledHeight() { return height; }
}
