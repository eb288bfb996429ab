// Stand-in for Minecraft's net.minecraft.world.entity.ItemOwner (whoever holds a rendered item).
package net.minecraft.world.entity;

public interface ItemOwner {}
