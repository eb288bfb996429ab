/*
 * Plain holder for market summary figures: the count of active listings, the day's sales and
 * revenue, and per-seller counts.
 */
package com.miveria.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Market statistics panel data.
 */
public class MarketStats {

    private int totalActive;
    private int soldToday;
    private double revenueToday;
    /**
     * LinkedHashMap keeps entries in insertion order. getTopSellers returns this live map, and
     * setTopSellers replaces it with whatever map is passed, ordered or not.
     */
    private Map<String, Integer> topSellers = new LinkedHashMap<>();

    public int getTotalActive() { return totalActive; }
    public void setTotalActive(int totalActive) { this.totalActive = totalActive; }

    public int getSoldToday() { return soldToday; }
    public void setSoldToday(int soldToday) { this.soldToday = soldToday; }

    public double getRevenueToday() { return revenueToday; }
    public void setRevenueToday(double revenueToday) { this.revenueToday = revenueToday; }

    public Map<String, Integer> getTopSellers() { return topSellers; }
    public void setTopSellers(Map<String, Integer> topSellers) { this.topSellers = topSellers; }
}
