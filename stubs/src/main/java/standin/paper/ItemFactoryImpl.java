// Stand-in for the Paper server's item factory (CraftItemFactory): the kind of meta each material takes. It needs
// no running server, so items work in unit tests too; a stand-in server's getItemFactory() returns INSTANCE.
package standin.paper;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemFactoryImpl implements ItemFactory {

    public static final ItemFactoryImpl INSTANCE = new ItemFactoryImpl();

    private ItemFactoryImpl() {}

    @Override
    public MetaItem getItemMeta(Material material) {
        if (material.isAir()) return null;
        if (BlockStates.hasState(material)) return new MetaItem.BlockStateImpl(material);
        return switch (material) {
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new MetaItem.PotionImpl();
            case ENCHANTED_BOOK -> new MetaItem.EnchantmentStorageImpl();
            case PLAYER_HEAD, SKELETON_SKULL, WITHER_SKELETON_SKULL, ZOMBIE_HEAD, CREEPER_HEAD, DRAGON_HEAD, PIGLIN_HEAD -> new MetaItem.SkullImpl();
            case BUNDLE -> new MetaItem.BundleImpl();
            // Leather armour, written books, maps, fireworks and other kinds get plain meta here,
            // unlike Paper, which gives each its own.
            default -> new MetaItem();
        };
    }

    /** Plain meta fits every item; a kind's meta fits the materials of that kind. */
    @Override
    public boolean isApplicable(ItemMeta meta, Material material) {
        if (!(meta instanceof MetaItem) || material.isAir()) return false;
        return meta.getClass() == MetaItem.class || meta.getClass() == getItemMeta(material).getClass();
    }

    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        if (!(meta instanceof MetaItem source)) throw new IllegalArgumentException("Unsupported meta " + meta);
        MetaItem target = getItemMeta(material);
        if (target == null) return null;
        if (target.getClass() == source.getClass() && source.keepsKindFor(material)) return source.clone();
        source.copyCommonTo(target);
        return target;
    }
}
