// Stand-in for the Paper server's item meta (CraftMetaItem and its kinds): names and lore as Adventure components,
// enchantments, flags, custom model data and persistent data, plus the kind's own data. Written with
// ConfigurationSerializable as the map of Bukkit's "ItemMeta" form.
package standin.paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionType;

/**
 * Keeps the common item meta fields, and `deserialize` picks one of five kinds by the "meta-type"
 * key, with any other value giving plain meta; Paper's item meta has many more kinds and fields,
 * so data for those is read back as plain meta here.
 */
public class MetaItem implements ItemMeta {

    public static final String ALIAS = "ItemMeta";
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private Component displayName;
    private Component itemName;
    private List<Component> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PdcImpl pdc = new PdcImpl();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : LEGACY.serialize(displayName);
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null ? null : LEGACY.deserialize(name);
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean hasItemName() {
        return itemName != null;
    }

    @Override
    public Component itemName() {
        return itemName;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore.stream().map(LEGACY::serialize).toList());
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore.stream().map(LEGACY::deserialize).toList());
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return putEnchant(enchants, enchantment, level, ignoreLevelRestriction);
    }

    static boolean putEnchant(Map<Enchantment, Integer> map, Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) return false;
        Integer old = map.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    public MetaItem clone() {
        try {
            MetaItem copy = (MetaItem) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives the target this meta's common part (names, lore, enchantments, flags, model data, persistent data). */
    void copyCommonTo(MetaItem target) {
        MetaItem copy = clone();
        target.displayName = copy.displayName;
        target.itemName = copy.itemName;
        target.lore = copy.lore;
        target.customModelData = copy.customModelData;
        target.enchants = copy.enchants;
        target.flags = copy.flags;
        target.pdc = copy.pdc;
    }

    /** Whether this meta keeps its own kind's data when put on an item of that material. */
    boolean keepsKindFor(Material material) {
        return true;
    }

    String metaType() {
        return "UNSPECIFIC";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        MetaItem m = (MetaItem) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(itemName, m.itemName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants) && flags.equals(m.flags)
                && pdc.equals(m.pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), displayName, itemName, lore, customModelData, enchants, flags, pdc);
    }

    @Override
    public String toString() {
        return metaType() + "_META:" + serialize();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", metaType());
        if (displayName != null) map.put("display-name", JSON.serialize(displayName));
        if (itemName != null) map.put("item-name", JSON.serialize(itemName));
        if (lore != null) map.put("lore", new ArrayList<>(lore.stream().map(JSON::serialize).toList()));
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (!enchants.isEmpty()) map.put("enchants", writeEnchants(enchants));
        if (!flags.isEmpty()) map.put("ItemFlags", new ArrayList<>(flags.stream().map(Enum::name).toList()));
        if (!pdc.isEmpty()) map.put("PublicBukkitValues", pdc.toSerialized());
        serializeKind(map);
        return map;
    }

    void serializeKind(Map<String, Object> map) {}

    void deserializeKind(Map<String, ?> map) {}

    /** Reads the map of {@link #serialize()}; names and lore may also be legacy §-strings (older data). */
    public static MetaItem deserialize(Map<String, ?> map) {
        Object kind = map.get("meta-type");
        MetaItem meta = switch (kind == null ? "" : kind.toString()) {
            case "TILE_ENTITY" -> new BlockStateImpl(Material.matchMaterial(String.valueOf(map.get("blockMaterial"))));
            case "POTION" -> new PotionImpl();
            case "ENCHANTED" -> new EnchantmentStorageImpl();
            case "SKULL" -> new SkullImpl();
            case "BUNDLE" -> new BundleImpl();
            default -> new MetaItem();
        };
        if (map.get("display-name") != null) meta.displayName = text(map.get("display-name").toString());
        if (map.get("item-name") != null) meta.itemName = text(map.get("item-name").toString());
        if (map.get("lore") instanceof List<?> lines && !lines.isEmpty()) {
            meta.lore = new ArrayList<>(lines.stream().map(l -> text(String.valueOf(l))).toList());
        }
        if (map.get("custom-model-data") instanceof Number n) meta.customModelData = n.intValue();
        if (map.get("enchants") instanceof Map<?, ?> e) meta.enchants = readEnchants(e);
        if (map.get("ItemFlags") instanceof List<?> list) {
            for (Object f : list) {
                try {
                    meta.flags.add(ItemFlag.valueOf(String.valueOf(f)));
                } catch (IllegalArgumentException ignored) {
                    // a flag this version does not have
                }
            }
        }
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> values) meta.pdc = PdcImpl.fromSerialized(values);
        meta.deserializeKind(map);
        return meta;
    }

    private static Component text(String s) {
        if (s.startsWith("{") || s.startsWith("[") || s.startsWith("\"")) {
            try {
                return JSON.deserialize(s);
            } catch (RuntimeException ignored) {
                // not JSON after all
            }
        }
        return LEGACY.deserialize(s);
    }

    static Map<String, Object> writeEnchants(Map<Enchantment, Integer> enchants) {
        Map<String, Object> result = new LinkedHashMap<>();
        enchants.forEach((e, level) -> result.put(e.getKey().getKey().toUpperCase(Locale.ROOT), level));
        return result;
    }

    static Map<Enchantment, Integer> readEnchants(Map<?, ?> map) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            Enchantment e = Enchantment.getByName(String.valueOf(k));
            if (e != null && v instanceof Number n) result.put(e, n.intValue());
        });
        return result;
    }

    static List<Object> writeItems(List<ItemStack> items) {
        return new ArrayList<>(items.stream().map(i -> (Object) (i == null ? null : i.clone())).toList());
    }

    static List<ItemStack> readItems(Object value) {
        List<ItemStack> result = new ArrayList<>();
        if (value instanceof List<?> list) list.forEach(i -> result.add(i instanceof ItemStack s ? s : null));
        return result;
    }

    /** Shulker boxes, chests and other containers (a Container state) and spawners (a CreatureSpawner state). */
    public static final class BlockStateImpl extends MetaItem implements BlockStateMeta {

        private final Material blockType;
        private BlockState state;

        BlockStateImpl(Material blockType) {
            this.blockType = blockType;
        }

        @Override
        public BlockState getBlockState() {
            return state != null ? BlockStates.copy(state) : BlockStates.create(blockType);
        }

        @Override
        public BlockStateImpl clone() {
            BlockStateImpl copy = (BlockStateImpl) super.clone();
            if (state != null) copy.state = BlockStates.copy(state);
            return copy;
        }

        @Override
        boolean keepsKindFor(Material material) {
            return material == blockType;
        }

        @Override
        String metaType() {
            return "TILE_ENTITY";
        }

        @Override
        void serializeKind(Map<String, Object> map) {
            map.put("blockMaterial", blockType.name());
            if (state != null) map.putAll(BlockStates.serialize(state));
        }

        @Override
        void deserializeKind(Map<String, ?> map) {
            BlockState read = BlockStates.deserialize(blockType, map);
            state = BlockStates.isDefault(read) ? null : read;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && blockType == ((BlockStateImpl) o).blockType && Objects.equals(state, ((BlockStateImpl) o).state);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), blockType, state);
        }
    }

    /** Potions, splash and lingering potions and tipped arrows. */
    public static final class PotionImpl extends MetaItem implements PotionMeta {

        /**
         * Only the base potion type is kept. Paper's potion meta also holds custom effects and a
         * color, which this stub neither stores nor serializes.
         */
        private PotionType base;

        @Override
        public PotionType getBasePotionType() {
            return base;
        }

        @Override
        String metaType() {
            return "POTION";
        }

        @Override
        void serializeKind(Map<String, Object> map) {
            if (base != null) map.put("potion-type", "minecraft:" + base.name().toLowerCase(Locale.ROOT));
        }

        @Override
        void deserializeKind(Map<String, ?> map) {
            Object type = map.get("potion-type");
            if (type == null) return;
            String name = type.toString().replace("minecraft:", "").toUpperCase(Locale.ROOT);
            try {
                base = PotionType.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // a potion this version does not have
            }
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && base == ((PotionImpl) o).base;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), base);
        }
    }

    /** Enchanted books. */
    public static final class EnchantmentStorageImpl extends MetaItem implements EnchantmentStorageMeta {

        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(stored));
        }

        @Override
        public EnchantmentStorageImpl clone() {
            EnchantmentStorageImpl copy = (EnchantmentStorageImpl) super.clone();
            copy.stored = new LinkedHashMap<>(stored);
            return copy;
        }

        @Override
        String metaType() {
            return "ENCHANTED";
        }

        @Override
        void serializeKind(Map<String, Object> map) {
            if (!stored.isEmpty()) map.put("stored-enchants", writeEnchants(stored));
        }

        @Override
        void deserializeKind(Map<String, ?> map) {
            if (map.get("stored-enchants") instanceof Map<?, ?> e) stored = readEnchants(e);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && stored.equals(((EnchantmentStorageImpl) o).stored);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), stored);
        }
    }

    /** Heads and skulls; a player head may name its owner. */
    public static final class SkullImpl extends MetaItem implements SkullMeta {

        private UUID ownerId;
        private String ownerName;
        private OfflinePlayer owner;

        @Override
        public boolean hasOwner() {
            return ownerId != null;
        }

        /** The owner given, or (after serialization) the server's OfflinePlayer of the stored id. */
        @Override
        public OfflinePlayer getOwningPlayer() {
            if (owner == null && ownerId != null && Bukkit.getServer() != null) owner = Bukkit.getOfflinePlayer(ownerId);
            return owner;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer player) {
            owner = player;
            ownerId = player == null ? null : player.getUniqueId();
            ownerName = player == null ? null : player.getName();
            return true;
        }

        @Override
        String metaType() {
            return "SKULL";
        }

        @Override
        void serializeKind(Map<String, Object> map) {
            if (ownerId != null) map.put("skull-owner-uuid", ownerId.toString());
            if (ownerName != null) map.put("skull-owner", ownerName);
        }

        @Override
        void deserializeKind(Map<String, ?> map) {
            if (map.get("skull-owner-uuid") != null) ownerId = UUID.fromString(map.get("skull-owner-uuid").toString());
            if (map.get("skull-owner") != null) ownerName = map.get("skull-owner").toString();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(ownerId, ((SkullImpl) o).ownerId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), ownerId);
        }
    }

    /** Bundles. */
    public static final class BundleImpl extends MetaItem implements BundleMeta {

        private List<ItemStack> items = new ArrayList<>();

        @Override
        public List<ItemStack> getItems() {
            return Collections.unmodifiableList(readItems(writeItems(items)));
        }

        /**
         * Null and empty stacks are silently dropped here. Paper's bundle meta rejects a null or
         * air item with an IllegalArgumentException instead.
         */
        @Override
        public void setItems(List<ItemStack> items) {
            this.items = items == null ? new ArrayList<>() : readItems(writeItems(items));
            this.items.removeIf(i -> i == null || i.isEmpty());
        }

        @Override
        public BundleImpl clone() {
            BundleImpl copy = (BundleImpl) super.clone();
            copy.items = readItems(writeItems(items));
            return copy;
        }

        @Override
        String metaType() {
            return "BUNDLE";
        }

        @Override
        void serializeKind(Map<String, Object> map) {
            if (!items.isEmpty()) map.put("items", writeItems(items));
        }

        @Override
        void deserializeKind(Map<String, ?> map) {
            items = readItems(map.get("items"));
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && items.equals(((BundleImpl) o).items);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), items);
        }
    }
}
