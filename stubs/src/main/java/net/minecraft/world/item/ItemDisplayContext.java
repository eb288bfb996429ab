// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext (the one context used here).
package net.minecraft.world.item;

public enum ItemDisplayContext { GROUND }
