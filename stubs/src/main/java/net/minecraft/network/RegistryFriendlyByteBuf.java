// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf (no registry access is needed here).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {}
