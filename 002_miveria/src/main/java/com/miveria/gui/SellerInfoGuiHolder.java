/*
 * Carries the seller identity and return context for one seller-info screen. SellerInfoGui makes a
 * new holder for each open and later compares it by reference to see whether that screen is still
 * showing. getInventory returns null until setInventory is called after the inventory is created.
 */
package com.miveria.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class SellerInfoGuiHolder implements InventoryHolder {

	private Inventory inventory;
	private final UUID sellerUuid;
	private final String sellerName;
	private final int auctionId;
	private final int returnPage;
	private final boolean fromModeration;

	public SellerInfoGuiHolder(UUID sellerUuid, String sellerName, int auctionId, int returnPage, boolean fromModeration) {
		this.sellerUuid = sellerUuid;
		this.sellerName = sellerName;
		this.auctionId = auctionId;
		this.returnPage = returnPage;
		this.fromModeration = fromModeration;
	}

	public SellerInfoGuiHolder(UUID sellerUuid, String sellerName, int auctionId, int returnPage) {
		// Defaults fromModeration to true, matching SellerInfoGui's shorter open overload.
		this(sellerUuid, sellerName, auctionId, returnPage, true);
	}

	@Override
	public Inventory getInventory() {
		return inventory;
	}

	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}

	public UUID getSellerUuid() {
		return sellerUuid;
	}

	public String getSellerName() {
		return sellerName;
	}

	public int getAuctionId() {
		return auctionId;
	}

	public int getReturnPage() {
		return returnPage;
	}

	public boolean isFromModeration() {
		return fromModeration;
	}
}
