package com.miveria.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One GUI layout, guis/&lt;name&gt;.yml, read value by value over the jar's default of the same name.
 *
 * <p>Keys: {@code title}, {@code size}, {@code filler} (material, AIR for none), {@code listing-slots}
 * (slots or "from-to" ranges), {@code nav-bar.slots} / {@code nav-bar.material}, other materials by
 * path (e.g. {@code separator.material}) and {@code items.<key>.slot|material|name|lore|glow|hidden}.
 * Names, lore and titles take the callers' %placeholder% maps.
 */
public class GuiConfig {

    private final String name;
    private final File file;
    private final YamlConfiguration defaults;
    private final Logger logger;
    private YamlConfiguration config;

    public GuiConfig(String name, File dataFolder, InputStream jarDefaultOrNull, Logger logger) {
        this.name = name;
        // The layout name is part of the path, e.g. "main" reads guis/main.yml under the data
        // folder.
        this.file = new File(dataFolder, "guis/" + name + ".yml");
        this.logger = logger;
        // The jar stream can be read once only, so the defaults are kept for every reload.
        YamlConfiguration jar = new YamlConfiguration();
        if (jarDefaultOrNull != null) {
            try (InputStreamReader reader = new InputStreamReader(jarDefaultOrNull, StandardCharsets.UTF_8)) {
                jar = YamlConfiguration.loadConfiguration(reader);
            } catch (IOException e) {
                // Reached only when closing fails, and by then the parsed defaults are already in
                // jar.
                logger.warning("GUI " + name + ": could not close the jar default: " + e.getMessage());
            }
        }
        this.defaults = jar;
        // Loads the file before the constructor returns, so config is never null for the getters.
        reload();
    }

    /** Re-reads the file on disk; this object stays the one callers hold. */
    public void reload() {
        // A missing file gives an empty config, so every value falls through to the jar default.
        config = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    /** The file's value at a path, else the jar default's, else null. */
    private Object value(String path) {
        Object v = config.get(path);
        // Values merge key by key: a file that sets only title still takes size and items from the
        // jar default.
        return v != null ? v : defaults.get(path);
    }

    private int intValue(String path, int def) {
        Object v = value(path);
        // YAML numbers come back as Number; quoted text such as "45" is parsed, anything else
        // gives def.
        if (v instanceof Number n) return n.intValue();
        try {
            return v == null ? def : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getTitle() {
        return getTitle(null, name);
    }

    public String getTitle(Map<String, String> placeholders) {
        return getTitle(placeholders, name);
    }

    /** The configured title, or the fallback when the layout sets none. */
    public String getTitle(Map<String, String> placeholders, String fallbackTitle) {
        Object title = value("title");
        return apply(title != null ? title.toString() : fallbackTitle, placeholders);
    }

    public int getSize() {
        int size = intValue("size", 54);
        // Inventories come in whole rows of 9, e.g. 45 passes while 50 warns and falls back to 54.
        if (size < 9 || size > 54 || size % 9 != 0) {
            logger.warning("GUI " + name + ": size " + size + " is not 9-54 in rows of 9, using 54.");
            return 54;
        }
        return size;
    }

    public int[] getListingSlots() {
        return slots("listing-slots");
    }

    public int getListingSlotsPerPage() {
        // Counted after range expansion and clipping, e.g. "0-8" in a 54-slot layout gives 9.
        return getListingSlots().length;
    }

    /** Slots listed at a path as numbers or "from-to" ranges, kept inside the inventory. */
    private int[] slots(String path) {
        Object raw = value(path);
        // A single value counts as a one-entry list, so "listing-slots: 10-16" works without
        // brackets.
        List<?> entries = raw instanceof List<?> l ? l : raw == null ? List.of() : List.of(raw);
        int size = getSize();
        List<Integer> out = new ArrayList<>();
        for (Object e : entries) {
            // Splits on the first dash, spaces allowed: "10 - 16" gives 10 to 16, while "-1" gives
            // an empty start, fails to parse and is logged.
            String[] range = e.toString().trim().split("\\s*-\\s*", 2);
            try {
                int from = Integer.parseInt(range[0]);
                int to = range.length > 1 ? Integer.parseInt(range[1]) : from;
                // A reversed range such as "16-10" adds nothing, and slots outside 0 to size-1 are
                // dropped without a warning.
                for (int s = from; s <= to; s++) {
                    if (s >= 0 && s < size) out.add(s);
                }
            } catch (NumberFormatException ex) {
                logger.warning("GUI " + name + ": bad slot '" + e + "' in " + path);
            }
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The item's slot, or -1 when the layout does not place it. */
    public int getItemSlot(String key) {
        // An unparsable slot value also gives -1.
        return intValue("items." + key + ".slot", -1);
    }

    public boolean isSlotFor(String key, int rawSlot) {
        // The rawSlot check keeps a click at -1 from matching an item the layout does not place,
        // which also reads -1.
        return rawSlot >= 0 && getItemSlot(key) == rawSlot;
    }

    public boolean isItemHidden(String key) {
        // Only "true" in any case hides the item; a missing value becomes "null", which parses as
        // false.
        return Boolean.parseBoolean(String.valueOf(value("items." + key + ".hidden")));
    }

    public ItemStack getItem(String key) {
        return getItem(key, null, null, null, null, null);
    }

    public ItemStack getItem(String key, Map<String, String> placeholders) {
        return getItem(key, placeholders, null, null, null, null);
    }

    /**
     * A new stack for the item, or null when the layout has no such item or no material for it.
     * The name and lore come from the layout, else from the fallbacks; a null glow takes the layout's.
     */
    public ItemStack getItem(String key, Map<String, String> placeholders, Material materialOverride,
                             String fallbackName, List<String> fallbackLore, Boolean activeOrGlow) {
        String path = "items." + key;
        // The item must exist in the file or the jar default; a material override cannot create an
        // unlisted item.
        if (value(path) == null) return null;
        Material material = materialOverride != null ? materialOverride : getMaterial(path + ".material", null);
        if (material == null) {
            logger.warning("GUI " + name + ": item '" + key + "' has no valid material.");
            return null;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // When the material gives no meta, the bare stack is returned without name, lore or glow.
        if (meta == null) return item;
        Object nameValue = value(path + ".name");
        String itemName = nameValue != null ? nameValue.toString() : fallbackName;
        if (itemName != null) meta.setDisplayName(apply(itemName, placeholders));
        Object loreValue = value(path + ".lore");
        // A single string counts as one lore line; the fallback lore is used only when the layout
        // has no lore.
        List<?> lore = loreValue instanceof List<?> l ? l : loreValue != null ? List.of(loreValue) : fallbackLore;
        if (lore != null) {
            List<String> lines = new ArrayList<>();
            for (Object line : lore) lines.add(apply(String.valueOf(line), placeholders));
            meta.setLore(lines);
        }
        // An explicit activeOrGlow wins over the layout, so a caller can turn glow off even where
        // the layout says glow: true.
        boolean glow = activeOrGlow != null ? activeOrGlow
                : Boolean.parseBoolean(String.valueOf(value(path + ".glow")));
        if (glow) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** The material named at a path, or the fallback when it is missing or unknown. */
    public Material getMaterial(String path, Material fallback) {
        Object v = value(path);
        Material material = v == null ? null : Material.matchMaterial(v.toString().trim());
        return material != null ? material : fallback;
    }

    /** Fills the empty slots with the layout's filler (black glass unless set; AIR leaves them empty). */
    public void fillEmpty(Inventory inv) {
        fillEmpty(inv, getMaterial("filler", Material.BLACK_STAINED_GLASS_PANE));
    }

    public void fillEmpty(Inventory inv, Material filler) {
        // A null or AIR filler leaves the inventory as it is.
        if (filler == null || filler == Material.AIR) return;
        ItemStack pane = blank(filler);
        for (int s = 0; s < inv.getSize(); s++) {
            ItemStack current = inv.getItem(s);
            // Each slot gets its own clone, so no two slots share one stack object.
            if (current == null || current.getType() == Material.AIR) inv.setItem(s, pane.clone());
        }
    }

    /** Puts the nav-bar material in the nav-bar slots the buttons left empty or filled. */
    public void fillNavBar(Inventory inv) {
        Material nav = getMaterial("nav-bar.material", null);
        if (nav == null) return;
        Material filler = getMaterial("filler", Material.BLACK_STAINED_GLASS_PANE);
        ItemStack pane = blank(nav);
        for (int s : slots("nav-bar.slots")) {
            // Slots are clipped to the layout's size, not this inventory's, so a smaller inventory
            // needs this check.
            if (s >= inv.getSize()) continue;
            ItemStack current = inv.getItem(s);
            // Filler panes count as empty, so this can run after fillEmpty and still replace them.
            if (current == null || current.getType() == Material.AIR || current.getType() == filler) {
                inv.setItem(s, pane.clone());
            }
        }
    }

    private static ItemStack blank(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A single space gives the pane a blank name on hover.
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        }
        return item;
    }

    private static String apply(String text, Map<String, String> placeholders) {
        if (text == null || placeholders == null) return text;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // Keys are replaced literally in map order, so each key carries its own marks, e.g.
            // "%price%" to "25"; a null value prints as "null".
            text = text.replace(e.getKey(), String.valueOf(e.getValue()));
        }
        return text;
    }
}
