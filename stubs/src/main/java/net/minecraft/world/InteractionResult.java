// Stand-in for Minecraft's net.minecraft.world.InteractionResult (the two outcomes used here).
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS }
