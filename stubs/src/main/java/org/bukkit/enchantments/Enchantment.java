// Stand-in for the Paper API's org.bukkit.enchantments.Enchantment: the vanilla 1.21.1 enchantments.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {

    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    /** Bukkit's names from before 1.20.5, still found in stored items. */
    private static final Map<String, String> LEGACY_NAMES = Map.ofEntries(Map.entry("PROTECTION_ENVIRONMENTAL", "protection"),
            Map.entry("PROTECTION_FIRE", "fire_protection"), Map.entry("PROTECTION_FALL", "feather_falling"),
            Map.entry("PROTECTION_EXPLOSIONS", "blast_protection"), Map.entry("PROTECTION_PROJECTILE", "projectile_protection"),
            Map.entry("OXYGEN", "respiration"), Map.entry("WATER_WORKER", "aqua_affinity"), Map.entry("DAMAGE_ALL", "sharpness"),
            Map.entry("DAMAGE_UNDEAD", "smite"), Map.entry("DAMAGE_ARTHROPODS", "bane_of_arthropods"), Map.entry("LOOT_BONUS_MOBS", "looting"),
            Map.entry("DIG_SPEED", "efficiency"), Map.entry("DURABILITY", "unbreaking"), Map.entry("LOOT_BONUS_BLOCKS", "fortune"),
            Map.entry("ARROW_DAMAGE", "power"), Map.entry("ARROW_KNOCKBACK", "punch"), Map.entry("ARROW_FIRE", "flame"),
            Map.entry("ARROW_INFINITE", "infinity"), Map.entry("LUCK", "luck_of_the_sea"));

    public static final Enchantment AQUA_AFFINITY = of("aqua_affinity", 1), BANE_OF_ARTHROPODS = of("bane_of_arthropods", 5),
            BINDING_CURSE = of("binding_curse", 1), BLAST_PROTECTION = of("blast_protection", 4), BREACH = of("breach", 4),
            CHANNELING = of("channeling", 1), DENSITY = of("density", 5), DEPTH_STRIDER = of("depth_strider", 3),
            EFFICIENCY = of("efficiency", 5), FEATHER_FALLING = of("feather_falling", 4), FIRE_ASPECT = of("fire_aspect", 2),
            FIRE_PROTECTION = of("fire_protection", 4), FLAME = of("flame", 1), FORTUNE = of("fortune", 3),
            FROST_WALKER = of("frost_walker", 2), IMPALING = of("impaling", 5), INFINITY = of("infinity", 1),
            KNOCKBACK = of("knockback", 2), LOOTING = of("looting", 3), LOYALTY = of("loyalty", 3),
            LUCK_OF_THE_SEA = of("luck_of_the_sea", 3), LURE = of("lure", 3), MENDING = of("mending", 1),
            MULTISHOT = of("multishot", 1), PIERCING = of("piercing", 4), POWER = of("power", 5),
            PROJECTILE_PROTECTION = of("projectile_protection", 4), PROTECTION = of("protection", 4), PUNCH = of("punch", 2),
            QUICK_CHARGE = of("quick_charge", 3), RESPIRATION = of("respiration", 3), RIPTIDE = of("riptide", 3),
            SHARPNESS = of("sharpness", 5), SILK_TOUCH = of("silk_touch", 1), SMITE = of("smite", 5),
            SOUL_SPEED = of("soul_speed", 3), SWEEPING_EDGE = of("sweeping_edge", 3), SWIFT_SNEAK = of("swift_sneak", 3),
            THORNS = of("thorns", 3), UNBREAKING = of("unbreaking", 3), VANISHING_CURSE = of("vanishing_curse", 1),
            WIND_BURST = of("wind_burst", 3);

    private static Enchantment of(String key, int maxLevel) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        Enchantment enchantment = new Enchantment() {
            @Override
            public NamespacedKey getKey() {
                return namespacedKey;
            }

            @Override
            public int getMaxLevel() {
                return maxLevel;
            }
        };
        BY_KEY.put(namespacedKey, enchantment);
        return enchantment;
    }

    public abstract int getMaxLevel();

    public int getStartLevel() {
        return 1;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        // Only the keys created by of() above are found here. Bukkit looks keys up in the server's
        // enchantment registry, which also holds enchantments added by data packs.
        return key == null ? null : BY_KEY.get(key);
    }

    /** By field name (SHARPNESS), key (sharpness, minecraft:sharpness) or pre-1.20.5 name (DAMAGE_ALL); null if unknown. */
    public static Enchantment getByName(String name) {
        if (name == null) return null;
        String key = LEGACY_NAMES.getOrDefault(name.toUpperCase(Locale.ROOT), name.toLowerCase(Locale.ROOT));
        NamespacedKey namespacedKey = NamespacedKey.fromString(key);
        return getByKey(namespacedKey);
    }

    @Override
    public String toString() {
        return "Enchantment[" + getKey() + "]";
    }
}
