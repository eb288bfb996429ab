/*
 * Tests GuiConfig, which merges a default layout read from a stream with a guis/<name>.yml file in
 * a data folder. Values in the file win key by key, and anything the file omits falls back to the
 * stream. The tests cover placeholder substitution in titles, names and lore, the expansion of
 * listing-slot ranges, item lookups by key, fresh item copies with fallbacks, reload into the same
 * object, and defaults when neither source exists. The last test loads every shipped layout and
 * checks that its items fit inside its inventory.
 */
package com.miveria.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiConfigTest {

    private static final Logger LOG = Logger.getLogger("test");
    /**
     * This is the default layout passed in as the jar stream. It has size 27 and listing slots
     * given as a range plus one single slot. Item a carries %x% placeholders, and item b has only
     * a slot and a material.
     */
    private static final String JAR = """
            title: "Page %page%"
            size: 27
            listing-slots: [0-2, 5]
            items:
              a: {slot: 1, material: STONE, name: "A %x%", lore: ["l %x%"]}
              b: {slot: 4, material: DIRT}
            """;

    @TempDir Path dir;

    /**
     * The guis folder is created either way. A file is written only for non-null text, so
     * load(null) leaves GuiConfig with the stream defaults alone.
     */
    private GuiConfig load(String fileText) throws Exception {
        Files.createDirectories(dir.resolve("guis"));
        if (fileText != null) Files.writeString(dir.resolve("guis/t.yml"), fileText);
        return new GuiConfig("t", dir.toFile(), new ByteArrayInputStream(JAR.getBytes(StandardCharsets.UTF_8)), LOG);
    }

    @Test
    void fileValuesWinOverTheJarDefault() throws Exception {
        // The file changes the size and a's slot and adds item c. The title, b, and a's material,
        // name and lore still come from the jar text, which shows the merge works per key.
        GuiConfig gc = load("size: 18\nitems:\n  a:\n    slot: 7\n  c:\n    slot: 9\n    material: ARROW\n");
        assertEquals(18, gc.getSize());
        assertEquals("Page 2", gc.getTitle(Map.of("%page%", "2")));
        // The range 0-2 expands to 0, 1 and 2, and 5 follows it, which gives 4 slots per page.
        assertArrayEquals(new int[] {0, 1, 2, 5}, gc.getListingSlots());
        assertEquals(4, gc.getListingSlotsPerPage());
        assertEquals(7, gc.getItemSlot("a"));
        assertTrue(gc.isSlotFor("b", 4));
        assertEquals(9, gc.getItemSlot("c"));
        // An unknown key gives slot -1 here and a null item below.
        assertEquals(-1, gc.getItemSlot("missing"));
        ItemStack a = gc.getItem("a", Map.of("%x%", "y"));
        assertEquals(Material.STONE, a.getType());
        assertEquals("A y", a.getItemMeta().getDisplayName());
        assertEquals(List.of("l y"), a.getItemMeta().getLore());
        assertNull(gc.getItem("missing"));
    }

    @Test
    void itemsAreFreshCopiesWithFallbacks() throws Exception {
        GuiConfig gc = load(null);
        ItemStack first = gc.getItem("b", null, Material.ARROW, "Fallback", List.of("line"), null);
        assertEquals(Material.ARROW, first.getType());
        assertEquals("Fallback", first.getItemMeta().getDisplayName());
        // Changing the amount on the first stack leaves the next lookup at 1, because each getItem
        // call returns its own stack.
        first.setAmount(5);
        ItemStack second = gc.getItem("b");
        assertNotSame(first, second);
        assertEquals(1, second.getAmount());
    }

    @Test
    void reloadReadsTheFileIntoTheSameObject() throws Exception {
        GuiConfig gc = load("items:\n  a:\n    slot: 3\n");
        Files.writeString(dir.resolve("guis/t.yml"), "items:\n  a:\n    slot: 8\n");
        // reload rereads the changed file into the same object, so a's slot moves from 3 to 8
        // without building a new GuiConfig.
        gc.reload();
        assertEquals(8, gc.getItemSlot("a"));
        // With no stream and no guis/none.yml, the defaults are used: size 54, the caller's
        // fallback title, no listing slots, and null for any item.
        GuiConfig empty = new GuiConfig("none", dir.toFile(), null, LOG);
        assertEquals(54, empty.getSize());
        assertEquals("Fallback", empty.getTitle(null, "Fallback"));
        assertEquals(0, empty.getListingSlots().length);
        assertNull(empty.getItem("a"));
    }

    /** Every shipped layout places its items inside the inventory, each with a material where one is read. */
    @Test
    void shippedLayoutsFitTheirInventories() throws Exception {
        for (String name : List.of("main-menu", "sell-wizard", "sell-confirmation", "buy-confirmation",
                "fill-confirmation", "mailbox", "my-listings", "filter-menu", "category-browser",
                "quantity-selector", "price-history", "buy-order-hub", "buy-order-inbox", "buy-order-browse",
                "market-demands", "market-demand-detail", "admin-dashboard", "admin-moderation",
                "container-preview", "seller-info")) {
            // Each layout must be present as a resource under /guis, or the assertion fails with
            // the layout's name.
            InputStream in = getClass().getResourceAsStream("/guis/" + name + ".yml");
            assertNotNull(in, name);
            byte[] text = in.readAllBytes();
            // The same bytes feed both GuiConfig and a plain YAML parse. No file for these names
            // exists in dir, so only the shipped values are checked.
            GuiConfig gc = new GuiConfig(name, dir.toFile(), new ByteArrayInputStream(text), LOG);
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(new String(text, StandardCharsets.UTF_8));
            var items = yaml.getConfigurationSection("items");
            // A layout with no items section contributes no keys and passes.
            for (String key : items == null ? List.<String>of() : items.getKeys(false)) {
                int slot = gc.getItemSlot(key);
                assertTrue(slot >= 0 && slot < gc.getSize(), name + "." + key);
                // A non-null item is required only for keys that declare a material.
                if (yaml.contains("items." + key + ".material")) assertNotNull(gc.getItem(key), name + "." + key);
            }
        }
    }
}
