// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: it takes the item itself where
// Minecraft takes its baked model layers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public interface SubmitNodeCollector {

    void submitItem(PoseStack poseStack, ItemStack stack, ItemDisplayContext displayContext, int light, int overlay, int outlineColor);
}
