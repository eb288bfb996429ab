// Stand-in for the Paper API's org.bukkit.inventory.meta.ItemMeta (only the members the plugin calls). Names and
// lore are Adventure components; the legacy String methods convert with § colour codes.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, ConfigurationSerializable, PersistentDataHolder {

    boolean hasDisplayName();

    /** The custom name as a legacy §-string; empty when there is none. */
    String getDisplayName();

    void setDisplayName(String name);

    Component displayName();

    void displayName(Component displayName);

    boolean hasItemName();

    Component itemName();

    boolean hasLore();

    /** The lore as legacy §-strings, or null. */
    List<String> getLore();

    /** Null or an empty list removes the lore. */
    void setLore(List<String> lore);

    List<Component> lore();

    void lore(List<Component> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();

    /** Returns whether the meta changed; without ignoreLevelRestriction the level must be within the enchantment's. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    ItemMeta clone();
}
