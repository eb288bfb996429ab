package com.miveria.hook;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Utility for detecting custom items from popular plugins
 * (Oraxen, ItemsAdder, EcoItems) via their PersistentDataContainer namespaces.
 */
public class CustomItemHook {

    /**
     * Checks the item's PDC for known custom item namespaces.
     * @return a source identifier (e.g., "oraxen:ruby_sword") or null if not custom
     */
    public static String getCustomItemId(ItemStack item) {
        // Items without meta cannot hold a PersistentDataContainer, so they are never treated as
        // custom.
        if (item == null || !item.hasItemMeta()) return null;

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // The first key in a recognised namespace wins; if several such keys exist, which one is
        // returned depends on the container's key order.
        for (NamespacedKey key : pdc.getKeys()) {
            switch (key.getNamespace()) {
                case "oraxen":
                    return "oraxen:" + key.getKey();
                case "itemsadder":
                    // ItemsAdder ids use the short "ia:" prefix instead of the namespace name.
                    return "ia:" + key.getKey();
                case "ecoitems":
                    return "ecoitems:" + key.getKey();
            }
        }
        return null;
    }

    public static boolean isCustomItem(ItemStack item) {
        return getCustomItemId(item) != null;
    }
}
