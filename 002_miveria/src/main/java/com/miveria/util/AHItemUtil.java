/*
 * Rebuilds an ItemStack from an item id string and a count, falling back to a barrier item
 * whenever the id cannot be parsed or resolved.
 */
package com.miveria.util;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AHItemUtil {
    private AHItemUtil() {}

    public static ItemStack stackFrom(String itemId, int count) {
        // The barrier stays whenever parsing, lookup or reflection fails, because every failure is
        // caught.
        Item item = Items.BARRIER;
        try {
            ResourceLocation rl = ResourceLocation.tryParse(itemId);
            if (rl != null) {
                Optional<Item> opt = BuiltInRegistries.ITEM.getOptional(rl);
                if (opt.isPresent()) {
                    // cobre Item direto ou Holder
                    Object v = opt.get();
                    if (v instanceof Item it) {
                        item = it;
                    } else {
                        // If the lookup gives something other than an Item, its value() method is
                        // called through reflection to unwrap an Item.
                        try {
                            Method m = v.getClass().getMethod("value");
                            Object val = m.invoke(v);
                            if (val instanceof Item it2) item = it2;
                        } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}
        // The count is raised to at least 1, so 0 or -5 both become 1. Larger counts pass through
        // unchanged.
        return new ItemStack(item, Math.max(1, count));
    }
}
