// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry (no narration here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {}
