/*
 * Mutable UI state that the auction tabs read and write: category, search text, sell inputs, the
 * selected listing id and inventory slot, and the listing scroll position.
 */
package com.miveria.client.ah;

import java.util.UUID;

public class AHState {
    public String activeCategory = "all";
    public String searchText = "";
    public int sellQty = 1;
    public int sellPrice = 0;
    public UUID selectedListingId = null;

    public int selectedSlot = -1;
    public int listingScrollOffset = 0;
}
