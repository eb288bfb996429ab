/*
 * Carries the buy-order fill details chosen when the confirmation menu opened, so a later click
 * can act on those values without recomputing them. Every value except the inventory is final and
 * set by the constructor. The inventory is attached through setInventory after Bukkit creates it
 * with this holder.
 */
package com.miveria.gui;

import java.math.BigDecimal;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the fill confirmation GUI.
 * Stores the order ID, fill quantity, unit price, material, return page
 * and buyer name.
 */
public class FillConfirmationGuiHolder implements InventoryHolder {

    private Inventory inventory;
    /**
     * The id of the buy order being filled, as given by the order when the menu opened.
     */
    private final int orderId;
    /**
     * The quantity the player chose to sell. It may be larger than one stack, as the preview item
     * shows.
     */
    private final int fillQuantity;
    /**
     * The price per unit in effect when the menu opened. This is the same value used for the
     * earnings shown.
     */
    private final BigDecimal unitPrice;
    private final Material material;
    private final int returnPage;
    /**
     * Already replaced with "Unknown" by FillConfirmationGui when the order had no buyer name.
     */
    private final String buyerName;

    public FillConfirmationGuiHolder(int orderId, int fillQuantity, BigDecimal unitPrice,
                                     Material material, int returnPage, String buyerName) {
        this.orderId = orderId;
        this.fillQuantity = fillQuantity;
        this.unitPrice = unitPrice;
        this.material = material;
        this.returnPage = returnPage;
        this.buyerName = buyerName;
    }

    public int getOrderId() { return orderId; }
    public int getFillQuantity() { return fillQuantity; }
    public BigDecimal getUnitPrice() { return unitPrice; }
    public Material getMaterial() { return material; }
    public int getReturnPage() { return returnPage; }
    public String getBuyerName() { return buyerName; }

    @Override
    public Inventory getInventory() { return inventory; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
