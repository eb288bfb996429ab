// Stand-in for the Paper server's inventory view (CraftInventoryView): a top inventory over a player's own, with the
// cursor and the title as a legacy §-string.
package standin.paper;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class SimpleInventoryView implements InventoryView {

    private final Inventory top;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    /** The title defaults to the top inventory's (a SimpleInventory's), else "". */
    public SimpleInventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
        String t = top instanceof SimpleInventory s ? s.legacyTitle() : null;
        this.title = t == null ? "" : t;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public void setCursor(ItemStack item) {
        cursor = item == null || item.isEmpty() ? null : item;
    }
}
