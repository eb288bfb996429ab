/*
 * An immutable record of one auction listing, identified by UUID. toStack turns the stored item id
 * string back into an item stack.
 */
package com.miveria.auction;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record Listing(UUID id, String sellerId, String sellerName,
                      String itemId, int count, int price) {
    public ItemStack toStack() {
        ResourceLocation rl = ResourceLocation.tryParse(itemId);
        if (rl == null) return ItemStack.EMPTY;
        // An unparseable id gives an empty stack, and an unknown id gives a barrier. A count of 0
        // or less is raised to 1.
        Item item = BuiltInRegistries.ITEM.getOptional(rl).orElse(Items.BARRIER);
        return new ItemStack(item, Math.max(1, count));
    }
}
