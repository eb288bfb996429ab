package com.miveria.util;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionType;

/**
 * Utility for extracting a human-readable name from an {@link ItemStack}.
 * Uses a priority chain: Component-based item name → display name →
 * special item types → material name fallback.
 */
public final class ItemNameUtil {

    /**
     * Private constructor blocks instantiation of this static helper.
     */
    private ItemNameUtil() {}

    /**
     * Returns the best human-readable name for the given item.
     * Priority: Component item name → display name →
     * special items (spawners, potions, enchanted books, player heads) → material name.
     *
     * @param item the item stack (may be null)
     * @return a readable name, never null
     */
    public static String getDisplayName(ItemStack item) {
        if (item == null) {
            return "Unknown";
        }

        ItemMeta meta = item.getItemMeta();

        // Component-based item name and display name
        if (meta != null) {
            // Item name component takes priority
            try {
                // The catch below lets this run on servers whose API lacks hasItemName, falling
                // through to the display name.
                if (meta.hasItemName()) {
                    String resolved = resolveComponent(meta.itemName());
                    if (resolved != null) {
                        return resolved;
                    }
                }
            } catch (NoSuchMethodError ignored) {
                // Method not available on this server
            }

            // Custom display name
            if (meta.hasDisplayName()) {
                // Try Adventure Component path first
                try {
                    Component dn = meta.displayName();
                    if (dn != null) {
                        String resolved = resolveComponent(dn);
                        if (resolved != null) {
                            return resolved;
                        }
                    }
                } catch (NoSuchMethodError ignored) {
                    // Legacy fallback below
                }

                // Legacy display name with color codes stripped
                String legacy = meta.getDisplayName();
                if (legacy != null && !legacy.isEmpty()) {
                    // Strips the section-sign color and format codes, with the §x of hex colors,
                    // for example "§aGold" becomes "Gold".
                    return legacy.replaceAll("§[0-9a-fk-orx]", "").trim();
                }
            }

            // Special item type resolution (spawners, potions, enchanted books, heads)
            String special = resolveSpecialItem(item, meta);
            if (special != null) {
                return special;
            }
        }

        // Fallback: Material name (e.g. DIAMOND_SWORD → "Diamond Sword")
        return formatMaterialName(item.getType());
    }

    /**
     * Resolves special item types that don't have custom names:
     * spawners, potions, enchanted books, and player heads.
     */
    @SuppressWarnings("deprecation")
    private static String resolveSpecialItem(ItemStack item, ItemMeta meta) {
        Material type = item.getType();

        // Spawners: read entity type from block state
        if (type == Material.SPAWNER && meta instanceof BlockStateMeta bsm) {
            try {
                if (bsm.getBlockState() instanceof CreatureSpawner spawner) {
                    EntityType entityType = spawner.getSpawnedType();
                    // Pig is treated like no type and gives plain "Spawner".
                    if (entityType != null && entityType != EntityType.PIG) {
                        return titleCase(entityType.name().toLowerCase()) + " Spawner";
                    }
                }
                return "Spawner";
            } catch (Exception ignored) {
                return "Spawner";
            }
        }

        // Potions: show base potion type
        if ((type == Material.POTION || type == Material.SPLASH_POTION
                || type == Material.LINGERING_POTION || type == Material.TIPPED_ARROW)
                && meta instanceof PotionMeta potionMeta) {
            try {
                PotionType potionType = potionMeta.getBasePotionType();
                if (potionType != null) {
                    String potionName = titleCase(potionType.name().toLowerCase());
                    return switch (type) {
                        case SPLASH_POTION -> "Splash Potion of " + potionName;
                        case LINGERING_POTION -> "Lingering Potion of " + potionName;
                        case TIPPED_ARROW -> "Arrow of " + potionName;
                        default -> "Potion of " + potionName;
                    };
                }
            } catch (Exception ignored) {}
        }

        // Enchanted books: show first stored enchantment
        if (type == Material.ENCHANTED_BOOK && meta instanceof EnchantmentStorageMeta esm) {
            Map<Enchantment, Integer> enchants = esm.getStoredEnchants();
            if (!enchants.isEmpty()) {
                // Which enchantment is "first" depends on the map's iteration order. Example:
                // three enchantments give "Enchanted Book (Sharpness V +2 more)".
                Map.Entry<Enchantment, Integer> first = enchants.entrySet().iterator().next();
                String enchantName = titleCase(first.getKey().getKey().getKey());
                String level = toRoman(first.getValue());
                if (enchants.size() == 1) {
                    return "Enchanted Book (" + enchantName + " " + level + ")";
                }
                return "Enchanted Book (" + enchantName + " " + level + " +" + (enchants.size() - 1) + " more)";
            }
        }

        // Player heads: show the skull owner's name
        if ((type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD) && meta instanceof SkullMeta skull) {
            try {
                if (skull.hasOwner()) {
                    String owner = skull.getOwningPlayer() != null ? skull.getOwningPlayer().getName() : null;
                    // Returning null lets the caller fall back to the material name when the
                    // owner's name is unknown.
                    return owner != null ? owner + "'s Head" : null;
                }
            } catch (Exception ignored) {}
        }

        return null;
    }

    /**
     * Resolves an Adventure Component to a plain string.
     * Handles TranslatableComponents by extracting the translation key.
     *
     * @param component the component to resolve (may be null)
     * @return the resolved string, or null if unresolvable
     */
    private static String resolveComponent(Component component) {
        // An empty component counts as no name, so the next source in the chain is tried.
        if (component == null || Component.empty().equals(component)) {
            return null;
        }

        // TranslatableComponent: extract the last meaningful part of the key
        if (component instanceof TranslatableComponent tc) {
            String key = tc.key();
            if (key != null && !key.isEmpty()) {
                return formatTranslationKey(key);
            }
            return null;
        }

        // Regular text component: extract plain text
        String plain = PlainTextComponentSerializer.plainText().serialize(component);
        if (!plain.isEmpty()) {
            // Check if the serialized text looks like a translation key
            if (looksLikeTranslationKey(plain)) {
                return formatTranslationKey(plain);
            }
            return plain;
        }

        return null;
    }

    /**
     * Converts a translation key string to a readable name.
     * e.g. "item.minecraft.diamond_sword" → "Diamond Sword"
     */
    private static String formatTranslationKey(String key) {
        int dot = key.lastIndexOf('.');
        // With no dot the whole key is title-cased.
        String lastPart = dot >= 0 ? key.substring(dot + 1) : key;
        return titleCase(lastPart);
    }

    /**
     * Checks if a string looks like a translation key rather than an actual name.
     * Pattern: contains dots and no spaces.
     */
    private static boolean looksLikeTranslationKey(String text) {
        return text.contains(".") && !text.contains(" ");
    }

    /**
     * Converts an uppercase enum constant name to a readable title-case name.
     * e.g. DIAMOND_SWORD → "Diamond Sword"
     */
    public static String formatMaterialName(Material material) {
        return titleCase(material.name().toLowerCase());
    }

    /**
     * Converts a snake_case string to Title Case.
     * e.g. "diamond_sword" → "Diamond Sword"
     */
    private static String titleCase(String input) {
        // Empty parts from doubled or edge underscores are skipped, so "a__b" gives "A B".
        String[] parts = input.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                sb.append(part.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * Only levels 1 to 10 become numerals; any other level, including 0, is printed as a number.
     */
    private static String toRoman(int num) {
        return switch (num) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV";
            case 5 -> "V"; case 6 -> "VI"; case 7 -> "VII"; case 8 -> "VIII";
            case 9 -> "IX"; case 10 -> "X";
            default -> String.valueOf(num);
        };
    }
}
