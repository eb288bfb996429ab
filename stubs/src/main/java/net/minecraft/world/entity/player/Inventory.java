// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: slots 0-8 hotbar, 9-35 main,
// 36-39 armour, 40 offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {

    private static final int MAIN_SIZE = 36;
    private static final int OFFHAND = 40;

    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(41, ItemStack.EMPTY));

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /**
     * Tops up stacks of the same item (main slots, then the offhand), then fills empty main slots. What
     * does not fit stays in the given stack; true when anything was taken.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Minecraft checks the selected hotbar slot first, then the offhand, and only then the
        // other slots.
        for (int slot = 0; slot <= OFFHAND && !stack.isEmpty(); slot++) {
            if (slot >= MAIN_SIZE && slot < OFFHAND) continue;
            ItemStack held = items.get(slot);
            if (held.isEmpty() || !held.is(stack.getItem())) continue;
            int move = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
            if (move > 0) {
                held.grow(move);
                stack.shrink(move);
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            if (!items.get(slot).isEmpty()) continue;
            int move = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(slot, new ItemStack(stack.getItem(), move));
            stack.shrink(move);
        }
        return stack.getCount() < before;
    }

    public ItemStack removeItem(int slot, int amount) {
        ItemStack held = getItem(slot);
        if (held.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = new ItemStack(held.getItem(), Math.min(amount, held.getCount()));
        held.shrink(taken.getCount());
        if (held.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    /** Minecraft counts changes here; the stand-in syncs through InventoryMenu.broadcastChanges instead. */
    public void setChanged() {}
}
