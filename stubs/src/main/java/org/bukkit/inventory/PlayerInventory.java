// Stand-in for the Paper API's org.bukkit.inventory.PlayerInventory: slots 0-8 hotbar, 9-35 main, 36-39 armor,
// 40 off hand (only the members the plugin and the server use).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {

    /** Never null: an empty hand gives an AIR stack. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();

    @Override
    HumanEntity getHolder();
}
