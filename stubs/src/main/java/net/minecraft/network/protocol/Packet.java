// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (a marker; the real one is typed by its listener).
package net.minecraft.network.protocol;

public interface Packet {}
