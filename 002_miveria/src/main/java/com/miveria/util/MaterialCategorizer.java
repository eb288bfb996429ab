/*
 * Sorts every obtainable item Material into one AuctionCategory and, separately, lists the items
 * kept out of that sorting. getDefaults walks Material.values() once, skips non-items, air,
 * LEGACY_ names, the BLACKLISTED set and name-matched entries, and passes each remaining Material
 * to categorize. getCustomItems builds the list of exactly those blacklisted or name-matched
 * items, so no Material appears in both results. Both results are cached in volatile fields behind
 * double-checked locking on the class monitor, and clearCaches nulls both so the next call
 * rebuilds them.
 */
package com.miveria.util;

import com.miveria.model.AuctionCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

public final class MaterialCategorizer {

    private MaterialCategorizer() {}

    /**
     * Materials kept out of the category map; buildCustomItems moves the ones that are items into
     * the separate custom list.
     */
    private static final Set<Material> BLACKLISTED = Set.of(
        Material.AIR, Material.CAVE_AIR, Material.VOID_AIR,
        Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK,
        Material.COMMAND_BLOCK_MINECART, Material.BARRIER, Material.LIGHT,
        Material.STRUCTURE_BLOCK, Material.STRUCTURE_VOID, Material.JIGSAW,
        Material.DEBUG_STICK, Material.KNOWLEDGE_BOOK,
        Material.BEDROCK, Material.END_PORTAL_FRAME, Material.BUDDING_AMETHYST,
        Material.REINFORCED_DEEPSLATE, Material.PETRIFIED_OAK_SLAB,
        Material.SPAWNER, Material.PLAYER_HEAD
    );

    /**
     * Null means not built yet; volatile so a thread reading it outside the lock sees a fully
     * built map rather than a partly written one.
     */
    private static volatile Map<AuctionCategory, List<Material>> cache;
    /**
     * Same pattern as cache, for getCustomItems; null until the first call or after clearCaches.
     */
    private static volatile List<Material> customItemsCache;

    // Detect unobtainable items by name (spawn eggs, infested blocks, bundle)
    private static boolean isUnobtainableByName(String name) {
        if (name.endsWith("_SPAWN_EGG")) return true;
        if (name.startsWith("INFESTED_")) return true;
        if (name.equals("BUNDLE")) return true;
        return false;
    }

    public static Map<AuctionCategory, List<Material>> getDefaults() {
        // Reads the volatile field once into a local, so the null test and the return use the same
        // value even if clearCaches runs in between.
        Map<AuctionCategory, List<Material>> result = cache;
        if (result == null) {
            synchronized (MaterialCategorizer.class) {
                // Re-read under the lock because another thread may have finished building while
                // this one waited.
                result = cache;
                if (result == null) {
                    // The wrapper blocks changes to the map itself; the category lists inside are
                    // the ArrayLists from buildAll, shared by every caller.
                    cache = result = Collections.unmodifiableMap(buildAll());
                }
            }
        }
        return result;
    }

    private static Map<AuctionCategory, List<Material>> buildAll() {
        // Every category gets a list up front, including ones nothing falls into, so
        // get(categorize(mat)) below never returns null and callers see an empty list instead of a
        // missing key.
        Map<AuctionCategory, List<Material>> result = new EnumMap<>(AuctionCategory.class);
        for (AuctionCategory cat : AuctionCategory.values()) {
            result.put(cat, new ArrayList<>());
        }

        for (Material mat : Material.values()) {
            if (!mat.isItem() || mat.isAir()) continue;
            if (BLACKLISTED.contains(mat)) continue;
            if (mat.name().startsWith("LEGACY_")) continue;
            if (isUnobtainableByName(mat.name())) continue;

            result.get(categorize(mat)).add(mat);
        }

        for (List<Material> list : result.values()) {
            // Sorts by enum name, so ACACIA_BOAT comes before BIRCH_BOAT whatever order Material
            // declares them in.
            list.sort(Comparator.comparing(m -> m.name()));
        }
        return result;
    }

    /**
     * Tests run in a fixed order and the first match wins, so a Material that fits several groups
     * lands in the earliest. ROTTEN_FLESH is edible but kept out of the FOOD test, so it falls
     * through to MOB_DROPS. STONE matches no list but isBlock, so it becomes BLOCKS, and anything
     * left is MISC. Accepts any Material, including ones buildAll filters out.
     */
    public static AuctionCategory categorize(Material mat) {
        String name = mat.name();

        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") ||
            name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS") ||
            mat == Material.ELYTRA || mat == Material.SHIELD ||
            mat == Material.TURTLE_HELMET ||
            name.endsWith("_HORSE_ARMOR") || name.equals("WOLF_ARMOR") ||
            name.equals("ARMADILLO_SCUTE")) {
            return AuctionCategory.ARMOR;
        }

        if (name.endsWith("_SWORD") || mat == Material.BOW || mat == Material.CROSSBOW ||
            mat == Material.TRIDENT || mat == Material.ARROW || mat == Material.SPECTRAL_ARROW ||
            mat == Material.TIPPED_ARROW || mat == Material.FIREWORK_ROCKET ||
            mat == Material.TNT || mat == Material.FIRE_CHARGE || mat == Material.WIND_CHARGE ||
            mat == Material.MACE) {
            return AuctionCategory.WEAPONS;
        }

        // The _AXE suffix needs the underscore, so DIAMOND_PICKAXE is matched only by the _PICKAXE
        // test; names containing WAX are kept out of the axe test.
        if (name.endsWith("_PICKAXE") || (name.endsWith("_AXE") && !name.contains("WAX")) ||
            name.endsWith("_SHOVEL") || name.endsWith("_HOE") ||
            mat == Material.FLINT_AND_STEEL || mat == Material.FISHING_ROD ||
            mat == Material.SHEARS || mat == Material.COMPASS || mat == Material.CLOCK ||
            mat == Material.SPYGLASS || mat == Material.BRUSH ||
            mat == Material.CARROT_ON_A_STICK || mat == Material.WARPED_FUNGUS_ON_A_STICK ||
            mat == Material.RECOVERY_COMPASS || mat == Material.GOAT_HORN ||
            name.endsWith("_BUCKET") || mat == Material.BUCKET || mat == Material.LEAD ||
            mat == Material.NAME_TAG || mat == Material.WRITABLE_BOOK ||
            mat == Material.WRITTEN_BOOK || mat == Material.MAP || mat == Material.FILLED_MAP) {
            return AuctionCategory.TOOLS;
        }

        // Bukkit's isEdible is the base test; the two excluded edibles continue on to MOB_DROPS.
        if ((mat.isEdible() && mat != Material.ROTTEN_FLESH && mat != Material.SPIDER_EYE) ||
            mat == Material.CAKE || mat == Material.HONEY_BOTTLE || mat == Material.MILK_BUCKET) {
            return AuctionCategory.FOOD;
        }

        if (mat == Material.POTION || mat == Material.SPLASH_POTION ||
            mat == Material.LINGERING_POTION || mat == Material.GLASS_BOTTLE ||
            mat == Material.FERMENTED_SPIDER_EYE || mat == Material.BLAZE_POWDER ||
            mat == Material.NETHER_WART || mat == Material.GLOWSTONE_DUST ||
            mat == Material.SUGAR || mat == Material.GLISTERING_MELON_SLICE ||
            mat == Material.RABBIT_FOOT || mat == Material.PHANTOM_MEMBRANE ||
            mat == Material.DRAGON_BREATH || mat == Material.BREWING_STAND ||
            mat == Material.CAULDRON) {
            return AuctionCategory.POTIONS;
        }

        if (mat == Material.REDSTONE || mat == Material.REDSTONE_BLOCK ||
            mat == Material.REDSTONE_TORCH || name.contains("PISTON") ||
            mat == Material.OBSERVER || mat == Material.DISPENSER ||
            mat == Material.DROPPER || mat == Material.HOPPER ||
            mat == Material.COMPARATOR || mat == Material.REPEATER ||
            mat == Material.LEVER || name.endsWith("_BUTTON") ||
            name.endsWith("_PRESSURE_PLATE") || mat == Material.TRIPWIRE_HOOK ||
            mat == Material.TRAPPED_CHEST || mat == Material.DAYLIGHT_DETECTOR ||
            mat == Material.TARGET || mat == Material.SCULK_SENSOR ||
            mat == Material.CALIBRATED_SCULK_SENSOR || mat == Material.LIGHTNING_ROD ||
            mat == Material.NOTE_BLOCK || mat == Material.SLIME_BLOCK ||
            mat == Material.HONEY_BLOCK || name.contains("RAIL") ||
            name.contains("MINECART") || mat == Material.REDSTONE_LAMP ||
            mat == Material.TNT) {
            return AuctionCategory.REDSTONE;
        }

        if (mat == Material.ROTTEN_FLESH || mat == Material.BONE || mat == Material.BONE_MEAL ||
            mat == Material.STRING || mat == Material.SPIDER_EYE ||
            mat == Material.GUNPOWDER || mat == Material.ENDER_PEARL ||
            mat == Material.ENDER_EYE || mat == Material.BLAZE_ROD ||
            mat == Material.GHAST_TEAR || mat == Material.MAGMA_CREAM ||
            mat == Material.SLIME_BALL || mat == Material.SHULKER_SHELL ||
            mat == Material.INK_SAC || mat == Material.GLOW_INK_SAC ||
            mat == Material.FEATHER || mat == Material.LEATHER ||
            mat == Material.RABBIT_HIDE || mat == Material.PRISMARINE_SHARD ||
            mat == Material.PRISMARINE_CRYSTALS || mat == Material.TURTLE_SCUTE ||
            mat == Material.NETHER_STAR || mat == Material.TOTEM_OF_UNDYING ||
            mat == Material.ECHO_SHARD || mat == Material.BREEZE_ROD ||
            mat == Material.EGG || mat == Material.HONEYCOMB ||
            mat == Material.COBWEB || mat == Material.WITHER_SKELETON_SKULL ||
            mat == Material.CREEPER_HEAD || mat == Material.ZOMBIE_HEAD ||
            mat == Material.SKELETON_SKULL || mat == Material.PLAYER_HEAD ||
            mat == Material.DRAGON_HEAD || mat == Material.PIGLIN_HEAD ||
            name.contains("DISC_FRAGMENT")) {
            return AuctionCategory.MOB_DROPS;
        }

        // In the _HEAD clause && binds tighter than ||, so the PISTON exclusion applies to that
        // one clause only.
        if (mat == Material.PAINTING || name.contains("ITEM_FRAME") ||
            mat == Material.FLOWER_POT || name.endsWith("_SIGN") ||
            name.endsWith("_HANGING_SIGN") || mat == Material.TORCH ||
            mat == Material.SOUL_TORCH || mat == Material.LANTERN ||
            mat == Material.SOUL_LANTERN || mat == Material.SEA_PICKLE ||
            mat == Material.BELL || name.endsWith("_CANDLE") ||
            mat == Material.CANDLE || name.endsWith("_BANNER") ||
            name.endsWith("_BED") || name.endsWith("_CARPET") ||
            mat == Material.BOOKSHELF || mat == Material.CHISELED_BOOKSHELF ||
            mat == Material.LECTERN || mat == Material.ARMOR_STAND ||
            mat == Material.GLASS_PANE || mat == Material.IRON_BARS ||
            name.endsWith("_STAINED_GLASS") || name.endsWith("_STAINED_GLASS_PANE") ||
            isFlower(mat) || mat == Material.GLOW_BERRIES ||
            name.endsWith("_HEAD") && !name.contains("PISTON") ||
            mat == Material.DECORATED_POT || mat == Material.FLOWER_BANNER_PATTERN ||
            mat == Material.CREEPER_BANNER_PATTERN || mat == Material.SKULL_BANNER_PATTERN ||
            mat == Material.MOJANG_BANNER_PATTERN || mat == Material.GLOBE_BANNER_PATTERN ||
            mat == Material.PIGLIN_BANNER_PATTERN || mat == Material.FLOW_BANNER_PATTERN ||
            mat == Material.GUSTER_BANNER_PATTERN) {
            return AuctionCategory.DECORATION;
        }

        // Reached only when no named list matched; placeable materials go to BLOCKS and the rest
        // to MISC.
        if (mat.isBlock()) {
            return AuctionCategory.BLOCKS;
        }

        return AuctionCategory.MISC;
    }

    public static List<Material> getCustomItems() {
        List<Material> items = customItemsCache;
        // Fast path without locking once the list exists.
        if (items != null) return items;
        synchronized (MaterialCategorizer.class) {
            items = customItemsCache;
            if (items != null) return items;
            customItemsCache = items = Collections.unmodifiableList(buildCustomItems());
        }
        return items;
    }

    private static List<Material> buildCustomItems() {
        List<Material> items = new ArrayList<>();

        // Set.of has no fixed iteration order; the sort at the end makes the returned order stable
        // anyway.
        for (Material mat : BLACKLISTED) {
            if (mat.isItem() && !mat.isAir()) items.add(mat);
        }

        for (Material mat : Material.values()) {
            if (!mat.isItem() || mat.isAir()) continue;
            if (mat.name().startsWith("LEGACY_")) continue;
            // The contains check keeps a Material that is both blacklisted and name-matched from
            // being added twice.
            if (isUnobtainableByName(mat.name()) && !items.contains(mat)) items.add(mat);
        }

        items.sort(Comparator.comparing(Enum::name));
        return items;
    }

    public static void clearCaches() {
        // Uses the same monitor as the builders, so a reset never lands between a builder's
        // re-check and its write; callers already holding a returned value keep the old one.
        synchronized (MaterialCategorizer.class) {
            cache = null;
            customItemsCache = null;
        }
    }

    /**
     * Used only by the DECORATION test: names ending in _TULIP or _ORCHID plus the listed single
     * constants.
     */
    private static boolean isFlower(Material mat) {
        String n = mat.name();
        return n.endsWith("_TULIP") || n.endsWith("_ORCHID") ||
               mat == Material.DANDELION || mat == Material.POPPY ||
               mat == Material.BLUE_ORCHID || mat == Material.ALLIUM ||
               mat == Material.AZURE_BLUET || mat == Material.OXEYE_DAISY ||
               mat == Material.CORNFLOWER || mat == Material.LILY_OF_THE_VALLEY ||
               mat == Material.SUNFLOWER || mat == Material.LILAC ||
               mat == Material.ROSE_BUSH || mat == Material.PEONY ||
               mat == Material.TORCHFLOWER || mat == Material.PITCHER_PLANT ||
               mat == Material.WITHER_ROSE || mat == Material.CHERRY_SAPLING;
    }
}
