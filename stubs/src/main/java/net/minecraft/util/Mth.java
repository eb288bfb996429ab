// Stand-in for Minecraft's net.minecraft.util.Mth (only sin).
package net.minecraft.util;

public final class Mth {

    private Mth() {}

    public static float sin(float value) {
        // Exact Math.sin, unlike Minecraft's Mth.sin, which reads a lookup table.
        return (float) Math.sin(value);
    }
}
