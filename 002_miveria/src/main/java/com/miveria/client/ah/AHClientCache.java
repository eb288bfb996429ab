/*
 * Keeps client-side auction data in static fields: the player's balance, the current listings and
 * a rate value. Each is read and replaced through its own static getter and setter.
 */
package com.miveria.client.ah;

import com.miveria.auction.dto.ListingDTO;

import java.util.ArrayList;
import java.util.List;

public final class AHClientCache {
    private static volatile long balance = 0L;
    private static volatile List<ListingDTO> listings = new ArrayList<>();

    public static long getBalance() { return balance; }
    public static void setBalance(long v) { balance = v; }

    public static List<ListingDTO> getListings() { return listings; }
    private static int atmRate = 25;
    public static void setAtmRate(int rate) { atmRate = rate; }
    public static int getAtmRate() { return atmRate; }
    /**
     * A null list is stored as a fresh empty list, so getListings never returns null. Any other
     * list is stored as that same object.
     */
    public static void setListings(List<ListingDTO> newList) {
        listings = (newList == null) ? new ArrayList<>() : newList;
    }
}
