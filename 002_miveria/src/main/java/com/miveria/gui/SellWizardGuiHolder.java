/*
 * Holds the state of one sell-wizard screen as the holder of its inventory. The item and amount
 * are fixed at construction. Price, listing type and auction duration can be changed through
 * setters, and the suggested price, buy-order count and best bid are stored for whoever sets them.
 * The inventory is made after the holder, so getInventory returns null until setInventory is
 * called.
 */
package com.miveria.gui;

import java.math.BigDecimal;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class SellWizardGuiHolder implements InventoryHolder {

	public enum ListingType {
		BUY_NOW, OPEN_AUCTION, BLIND_AUCTION
	}

	private Inventory inventory;
	private final ItemStack item;
	private BigDecimal price;
	private final int amount;
	private ListingType listingType = ListingType.BUY_NOW;
	/**
	 * The duration uses the same unit as the DURATION_STEPS entries that cycleDuration compares it
	 * with.
	 */
	private long auctionDuration = 86400; // default 24h
	private double suggestedPrice;
	private int buyOrderCount;
	private double bestBid;

	public SellWizardGuiHolder(ItemStack item, BigDecimal price, int amount) {
		// The item is cloned so that later changes to the caller's stack do not change what this
		// screen holds.
		this.item = item.clone();
		this.price = price;
		this.amount = amount;
	}

	public ItemStack getItem() {
		return item;
	}
	public BigDecimal getPrice() {
		return price;
	}
	public void setPrice(BigDecimal price) {
		this.price = price;
	}
	public int getAmount() {
		return amount;
	}

	public ListingType getListingType() {
		return listingType;
	}
	public void setListingType(ListingType listingType) {
		this.listingType = listingType;
	}

	public double getSuggestedPrice() {
		return suggestedPrice;
	}
	public void setSuggestedPrice(double suggestedPrice) {
		this.suggestedPrice = suggestedPrice;
	}

	public int getBuyOrderCount() {
		return buyOrderCount;
	}
	public void setBuyOrderCount(int buyOrderCount) {
		this.buyOrderCount = buyOrderCount;
	}

	public double getBestBid() {
		return bestBid;
	}
	public void setBestBid(double bestBid) {
		this.bestBid = bestBid;
	}

	public long getAuctionDuration() {
		return auctionDuration;
	}

	public void setAuctionDuration(long auctionDuration) {
		this.auctionDuration = auctionDuration;
	}

	private static final long[] DURATION_STEPS = {
			3600,    // 1h
			10800,   // 3h
			21600,   // 6h
			43200,   // 12h
			86400,   // 24h
			172800,  // 48h
			259200,  // 72h
			604800   // 7d
	};

	/**
	 * Cycles to the next duration step that is within the allowed range.
	 * If no step is larger, wraps around to the smallest allowed step.
	 */
	public void cycleDuration(long minDuration, long maxDuration) {
		// Example: at 86400 with bounds 3600 and 259200, the first larger allowed step is 172800.
		// At 259200 the only larger step, 604800, is above the bound, so the second loop wraps to
		// 3600.
		for (long step : DURATION_STEPS) {
			if (step > auctionDuration && step >= minDuration && step <= maxDuration) {
				auctionDuration = step;
				return;
			}
		}
		// Wrap around to smallest allowed step
		for (long step : DURATION_STEPS) {
			if (step >= minDuration && step <= maxDuration) {
				auctionDuration = step;
				return;
			}
		}
		// This is reached only when no step lies within the bounds, for example 5000 to 8000, so
		// the minimum itself is used.
		auctionDuration = minDuration;
	}

	@Override
	public Inventory getInventory() {
		return inventory;
	}
	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}
}
