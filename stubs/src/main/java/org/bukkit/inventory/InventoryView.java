// Stand-in for the Paper API's org.bukkit.inventory.InventoryView: what a player has open, the top inventory over
// their own. Raw slots count the top inventory first, then the player's 27 main and 9 hotbar slots.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /** The title as a legacy §-string, as Paper gives it. */
    String getTitle();

    ItemStack getCursor();

    void setCursor(ItemStack item);

    /** The inventory a raw slot is in, or null outside the window. */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** The slot index inside {@link #getInventory(int)}. */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int slot = rawSlot - top;
        if (getBottomInventory() instanceof PlayerInventory) return slot >= 27 ? slot - 27 : slot + 9;
        return slot;
    }

    default int countSlots() {
        return getTopInventory().getSize() + (getBottomInventory() instanceof PlayerInventory ? 36 : getBottomInventory().getSize());
    }

    default ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    default void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }
}
