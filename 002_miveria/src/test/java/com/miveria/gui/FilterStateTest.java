package com.miveria.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveria.model.AuctionCategory;

import org.junit.jupiter.api.Test;

class FilterStateTest {

    @Test
    void onlyNarrowingValuesCountAsFiltersAndResetClearsAll() {
        FilterState state = new FilterState();
        state.setSortOrder(SortOrder.PRICE_ASC);
        state.setSearchQuery("");
        state.setMinPrice(-1);
        assertFalse(state.hasFilters());

        state.setCategory(AuctionCategory.TOOLS);
        assertTrue(state.hasFilters());
        state.setCategory(null);
        state.setMaxPrice(10);
        assertTrue(state.hasFilters());

        state.reset();
        assertFalse(state.hasFilters());
        assertNull(state.getCategory());
        assertEquals(SortOrder.NEWEST, state.getSortOrder());
    }
}
