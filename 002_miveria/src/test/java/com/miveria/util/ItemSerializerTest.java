/*
 * Checks that ItemSerializer turns an ItemStack into a string and back without losing its name,
 * lore, enchantments, persistent data or amount. It also checks that the same call reads Base64
 * text of Bukkit's Java object stream, and that unreadable input yields null.
 */
package com.miveria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;

class ItemSerializerTest {

    private static final NamespacedKey KEY = new NamespacedKey("auctionhouse", "listing_id");

    /**
     * Builds a sword with a display name, lore, an enchantment and an integer under KEY, so a
     * round trip has every kind of meta it could lose.
     */
    private static ItemStack sword() {
        ItemStack item = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§bBlade");
        meta.setLore(List.of("§7Sharp"));
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        meta.getPersistentDataContainer().set(KEY, PersistentDataType.INTEGER, 42);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void roundTripKeepsAmountMetaAndPersistentData() {
        ItemStack item = sword();
        ItemStack back = ItemSerializer.deserialize(ItemSerializer.serialize(item));
        // isSimilar compares type and meta; the specific fields are then read back one by one.
        assertTrue(item.isSimilar(back));
        assertEquals("§bBlade", back.getItemMeta().getDisplayName());
        assertEquals(3, back.getEnchantments().get(Enchantment.UNBREAKING));
        assertEquals(42, back.getItemMeta().getPersistentDataContainer().get(KEY, PersistentDataType.INTEGER));

        // isSimilar ignores stack size, so the amount is checked on its own with a value above
        // one.
        ItemStack stack = new ItemStack(Material.DIAMOND);
        stack.setAmount(17);
        assertEquals(17, ItemSerializer.deserialize(ItemSerializer.serialize(stack)).getAmount());
    }

    @Test
    void readsLegacyJavaSerializedItems() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(sword());
        }
        // The same deserialize entry point has to recognise this older encoding without being told
        // which format it received.
        ItemStack back = ItemSerializer.deserialize(Base64.getEncoder().encodeToString(bytes.toByteArray()));
        assertTrue(sword().isSimilar(back));
    }

    @Test
    void badDataGivesNull() {
        // Neither an empty string nor three arbitrary bytes may throw; both come back as null.
        assertNull(ItemSerializer.deserialize(""));
        assertNull(ItemSerializer.deserialize(Base64.getEncoder().encodeToString(new byte[] {1, 2, 3})));
    }
}
