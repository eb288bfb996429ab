package com.miveria.util;

import java.util.function.Consumer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Utility for simplifying ItemMeta access.
 * <p>
 * Eliminates the recurring pattern:
 * <pre>
 *   ItemMeta meta = item.getItemMeta();
 *   if (meta instanceof SomeMeta sm) { sm.setX(...); item.setItemMeta(sm); }
 * </pre>
 * </p>
 */
public final class ItemUtil {

    /**
     * Private constructor blocks instantiation of this static helper.
     */
    private ItemUtil() {}

    /**
     * Gets the ItemMeta of an item, applies the given consumer, and sets it back.
     * Does nothing if the meta is null.
     *
     * @param item   the item to modify (mutated in-place via setItemMeta)
     * @param editor the action to apply to the meta
     */
    public static void editMeta(ItemStack item, Consumer<ItemMeta> editor) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            editor.accept(meta);
            // Writing the meta back is required because edits to the meta do not reach the item
            // until setItemMeta.
            item.setItemMeta(meta);
        }
    }

    /**
     * Gets the ItemMeta of an item cast to a specific type, applies the
     * given consumer, and sets it back. Does nothing if the meta is null
     * or is not of the requested type.
     *
     * @param item      the item to modify (mutated in-place via setItemMeta)
     * @param metaClass the expected ItemMeta subtype
     * @param editor    the action to apply to the typed meta
     * @param <M>       the ItemMeta subtype
     */
    @SuppressWarnings("unchecked")
    public static <M extends ItemMeta> void editMeta(ItemStack item, Class<M> metaClass, Consumer<M> editor) {
        ItemMeta meta = item.getItemMeta();
        // A meta of the wrong type is left untouched and the editor is not called, with no error
        // raised.
        if (meta != null && metaClass.isInstance(meta)) {
            editor.accept((M) meta);
            item.setItemMeta(meta);
        }
    }
}
