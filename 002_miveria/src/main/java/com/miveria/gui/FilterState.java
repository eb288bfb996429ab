package com.miveria.gui;

import com.miveria.model.AuctionCategory;

/**
 * One player's filters for the main GUI. A null category, seller or query and a price of zero
 * or less mean "not set".
 */
public class FilterState {

    private AuctionCategory category;
    /**
     * 0 or less means no lower bound; the two bounds are not checked against each other.
     */
    private double minPrice;
    private double maxPrice;
    private String searchQuery;
    private String sellerName;
    /**
     * NEWEST is the default, and reset() restores it.
     */
    private SortOrder sortOrder = SortOrder.NEWEST;

    public AuctionCategory getCategory() { return category; }
    public void setCategory(AuctionCategory category) { this.category = category; }
    public double getMinPrice() { return minPrice; }
    public void setMinPrice(double minPrice) { this.minPrice = minPrice; }
    public double getMaxPrice() { return maxPrice; }
    public void setMaxPrice(double maxPrice) { this.maxPrice = maxPrice; }
    public String getSearchQuery() { return searchQuery; }
    public void setSearchQuery(String searchQuery) { this.searchQuery = searchQuery; }
    public String getSellerName() { return sellerName; }
    public void setSellerName(String sellerName) { this.sellerName = sellerName; }
    public SortOrder getSortOrder() { return sortOrder; }
    public void setSortOrder(SortOrder sortOrder) { this.sortOrder = sortOrder; }

    /**
     * True when any filter narrows the listings; the sort order alone is not a filter.
     */
    public boolean hasFilters() {
        // A price counts only when above zero, and an empty query or seller counts as unset,
        // matching the class rule.
        return category != null || minPrice > 0 || maxPrice > 0
                || (searchQuery != null && !searchQuery.isEmpty())
                || (sellerName != null && !sellerName.isEmpty());
    }

    /**
     * Clears every filter and also restores the sort order to NEWEST.
     */
    public void reset() {
        category = null;
        minPrice = 0;
        maxPrice = 0;
        searchQuery = null;
        sellerName = null;
        sortOrder = SortOrder.NEWEST;
    }
}
