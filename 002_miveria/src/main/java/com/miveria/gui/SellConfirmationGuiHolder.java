/*
 * Holds the pending listing (item, price, amount) behind the sell confirmation inventory.
 * SellConfirmationGui.open creates it before the inventory and links the two through setInventory.
 */
package com.miveria.gui;

import java.math.BigDecimal;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class SellConfirmationGuiHolder implements InventoryHolder {
    private Inventory inventory;
    private final ItemStack item;
    private final BigDecimal price;
    private final int amount;

    public SellConfirmationGuiHolder(ItemStack item, BigDecimal price, int amount) {
        // Cloning keeps later changes to the caller's stack, such as the player's hand item, out
        // of the stored listing item.
        this.item = item.clone();
        this.price = price;
        this.amount = amount;
    }

    /**
     * Returns the stored clone itself, so changing the returned stack changes what this holder
     * keeps.
     */
    public ItemStack getItem() { return item; }
    public BigDecimal getPrice() { return price; }
    public int getAmount() { return amount; }

    @Override
    public Inventory getInventory() { return inventory; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
