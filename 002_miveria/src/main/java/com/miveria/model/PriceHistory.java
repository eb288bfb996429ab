/*
 * Records one sale price for an item type at a timestamp, under a grouping key. keyFromItem builds
 * that key from an ItemStack by trying, in order, the item name, the component display name, the
 * legacy display name with section-sign codes removed, and custom model data. If none of these
 * applies, it falls back to the bare material name. The three-argument constructor uses the
 * material name as the key.
 */
package com.miveria.model;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Represents a price history entry for an item sale.
 */
public class PriceHistory {

    private final Material itemType;
    private final String itemKey;
    private final double price;
    private final long soldAt;

    public PriceHistory(Material itemType, double price, long soldAt) {
        this(itemType, itemType.name(), price, soldAt);
    }

    public PriceHistory(Material itemType, String itemKey, double price, long soldAt) {
        this.itemType = itemType;
        this.itemKey = itemKey;
        this.price = price;
        this.soldAt = soldAt;
    }

    public Material getItemType() {
        return itemType;
    }

    public String getItemKey() {
        return itemKey;
    }

    public double getPrice() {
        return price;
    }

    public long getSoldAt() {
        return soldAt;
    }

    /**
     * Build a grouping key for an ItemStack: material name, plus item name,
     * display name or custom model data when present.
     */
    public static String keyFromItem(ItemStack item) {
        // A null stack maps to the key AIR instead of throwing.
        if (item == null) return "AIR";
        String base = item.getType().name();
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            try {
                if (meta.hasItemName()) {
                    Component nameComp = meta.itemName();
                    // A translatable name contributes its translation key rather than rendered
                    // text, so the key does not depend on any locale. Other components are
                    // flattened to plain text and trimmed.
                    String name = (nameComp instanceof TranslatableComponent tc)
                        ? tc.key()
                        : PlainTextComponentSerializer.plainText().serialize(nameComp).trim();
                    if (!name.isEmpty()) {
                        // Example: a DIAMOND_SWORD whose item name renders as Excalibur yields
                        // DIAMOND_SWORD:Excalibur.
                        return base + ":" + name;
                    }
                }
            } catch (NoSuchMethodError ignored) {
                // Older API without item names; fall through
            }

            try {
                if (meta.hasDisplayName()) {
                    Component displayName = meta.displayName();
                    if (displayName != null) {
                        String name = (displayName instanceof TranslatableComponent tc)
                            ? tc.key()
                            : PlainTextComponentSerializer.plainText().serialize(displayName).trim();
                        // A display name equal to the material name is skipped, so a stack renamed
                        // to its own type groups with plain stacks.
                        if (!name.isEmpty() && !name.equals(base)) {
                            return base + ":" + name;
                        }
                    }
                }
            } catch (NoSuchMethodError ignored) {
                // Older API without displayName(); use legacy fallback.
            }

            @SuppressWarnings("deprecation")
            String legacyDisplayName = meta.hasDisplayName() ? meta.getDisplayName() : null;
            if (legacyDisplayName != null) {
                // Removes each section sign together with the single code character after it
                // before comparing.
                String stripped = legacyDisplayName.replaceAll("§[0-9a-fk-orx]", "").trim();
                // As above, a name equal to the bare material name adds nothing.
                if (!stripped.isEmpty() && !stripped.equals(base)) {
                    return base + ":" + stripped;
                }
            }

            if (meta.hasCustomModelData()) {
                // Reached only when no name produced a key. It uses # instead of :, so model-data
                // keys differ in form from name keys; for example, custom model data 7 on STICK
                // gives STICK#7.
                return base + "#" + meta.getCustomModelData();
            }
        }
        return base;
    }
}
