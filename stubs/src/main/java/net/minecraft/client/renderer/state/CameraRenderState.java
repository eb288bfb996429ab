// Stand-in for Minecraft's net.minecraft.client.renderer.state.CameraRenderState (nothing the mod reads).
package net.minecraft.client.renderer.state;

public class CameraRenderState {}
