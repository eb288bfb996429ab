// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState (holds the stack, not its model).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {

    ItemStack stack;
    ItemDisplayContext displayContext;

    public void clear() {
        stack = null;
        displayContext = null;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int light, int overlay, int outlineColor) {
        if (stack != null && !stack.isEmpty()) nodeCollector.submitItem(poseStack, stack, displayContext, light, overlay, outlineColor);
    }
}
