// Stand-in for the Paper API's org.bukkit.inventory.ItemStack (only the members the plugin calls, plus what
// serialization needs).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.paper.ItemBytes;

public class ItemStack implements Cloneable, ConfigurationSerializable {

    /** The data version of Minecraft 1.21.1, written with every serialized stack. */
    public static final int DATA_VERSION = 3955;

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** Paper: air or no items. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (changes need setItemMeta), or null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    /** Keeps a copy of the meta; false if the meta does not fit this type. Null removes the meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        ItemFactory factory = Bukkit.getItemFactory();
        if (!factory.isApplicable(itemMeta, type)) return false;
        ItemMeta copy = factory.asMetaFor(itemMeta, type);
        meta = copy.equals(factory.getItemMeta(type)) ? null : copy;
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /** Same type and same meta (names, lore, enchantments, persistent data, ...); the amount may differ. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && Objects.equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        // The version is fixed here; Bukkit writes the running server's data version.
        result.put("v", DATA_VERSION);
        result.put("type", type.name());
        if (amount != 1) result.put("amount", amount);
        if (meta != null) result.put("meta", meta);
        return result;
    }

    /** Reads what {@link #serialize()} wrote (also from YAML, where the meta arrives already deserialized). */
    public static ItemStack deserialize(Map<String, Object> args) {
        // The "v" entry is ignored here; Bukkit uses it to read type names saved by older data
        // versions.
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown item type: " + args.get("type"));
        ItemStack result = new ItemStack(type, args.get("amount") instanceof Number n ? n.intValue() : 1);
        if (args.get("meta") instanceof ItemMeta m) result.setItemMeta(m);
        return result;
    }

    /** Paper's compact binary form of the whole stack: type, amount and all meta. */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        return ItemBytes.write(this);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemBytes.read(bytes);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
