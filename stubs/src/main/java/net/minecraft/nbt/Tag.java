// Stand-in for Minecraft's net.minecraft.nbt.Tag (only compound tags exist here).
package net.minecraft.nbt;

public interface Tag {}
