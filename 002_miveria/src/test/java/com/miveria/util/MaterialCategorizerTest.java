/*
 * Pins how MaterialCategorizer assigns an AuctionCategory to a material and what its default
 * material lists contain.
 */
package com.miveria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveria.model.AuctionCategory;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class MaterialCategorizerTest {

    @Test
    void firstMatchingRuleWins() {
        assertEquals(AuctionCategory.WEAPONS, MaterialCategorizer.categorize(Material.TNT));
        assertEquals(AuctionCategory.TOOLS, MaterialCategorizer.categorize(Material.MILK_BUCKET));
        assertEquals(AuctionCategory.ARMOR, MaterialCategorizer.categorize(Material.DIAMOND_CHESTPLATE));
        assertEquals(AuctionCategory.FOOD, MaterialCategorizer.categorize(Material.BREAD));
        assertEquals(AuctionCategory.MOB_DROPS, MaterialCategorizer.categorize(Material.ROTTEN_FLESH));
        assertEquals(AuctionCategory.REDSTONE, MaterialCategorizer.categorize(Material.STICKY_PISTON));
        assertEquals(AuctionCategory.DECORATION, MaterialCategorizer.categorize(Material.RED_BED));
        assertEquals(AuctionCategory.BLOCKS, MaterialCategorizer.categorize(Material.STONE));
        assertEquals(AuctionCategory.MISC, MaterialCategorizer.categorize(Material.DIAMOND));
    }

    @Test
    void defaultsCoverEveryCategoryAndLeaveOutUnobtainables() {
        // There must be one list for each category value, with none missing. Bedrock, a spawn egg,
        // the bundle and air must be absent from every list, while SPAWNER is offered through the
        // custom item list instead.
        Map<AuctionCategory, List<Material>> defaults = MaterialCategorizer.getDefaults();
        assertEquals(AuctionCategory.values().length, defaults.size());
        List<Material> all = defaults.values().stream().flatMap(List::stream).toList();
        assertTrue(all.contains(Material.DIAMOND_SWORD));
        assertFalse(all.contains(Material.BEDROCK));
        assertFalse(all.contains(Material.PIG_SPAWN_EGG));
        assertFalse(all.contains(Material.BUNDLE));
        assertFalse(all.contains(Material.AIR));
        assertTrue(MaterialCategorizer.getCustomItems().contains(Material.SPAWNER));
    }
}
