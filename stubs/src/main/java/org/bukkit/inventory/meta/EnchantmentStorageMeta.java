// Stand-in for the Paper API's org.bukkit.inventory.meta.EnchantmentStorageMeta: an enchanted book's enchantments.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {

    Map<Enchantment, Integer> getStoredEnchants();
}
