// Stand-in for the Paper server's player inventory (CraftInventoryPlayer): 41 slots, items go into the 36 main ones.
package standin.paper;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Nothing here changes the held slot, so the main hand is always slot 0, whereas Paper follows the
 * player's selected hotbar slot.
 */
public class SimplePlayerInventory extends SimpleInventory implements PlayerInventory {

    private final HumanEntity owner;
    private int heldSlot;

    public SimplePlayerInventory(HumanEntity owner) {
        super(owner, 41, (String) null);
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
