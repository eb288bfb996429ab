// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (a stack lying in the world).
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {

    private final ItemStack item;

    /**
     * Minecraft also gives a new item entity a small random velocity; this one stays still.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.item = item;
        setPos(x, y, z);
    }

    @Override
    public Component getName() {
        return item.getHoverName();
    }
}
