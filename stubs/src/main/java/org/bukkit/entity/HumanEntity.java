// Stand-in for the Paper API's org.bukkit.entity.HumanEntity (only the members the plugin calls).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    GameMode getGameMode();

    /** Opens the inventory above the player's own; returns the new view, or null if it did not open. */
    InventoryView openInventory(Inventory inventory);

    /** The open view; a player with nothing open sees their own inventory (crafting view). */
    InventoryView getOpenInventory();

    void closeInventory();
}
