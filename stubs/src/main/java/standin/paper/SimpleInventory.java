// Stand-in for the Paper server's inventories (CraftInventory): slots of item stacks, with Bukkit's add and remove
// rules. A stand-in server uses it for createInventory; the title is kept for the InventoryView.
package standin.paper;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps one stack per slot in an array, and `addItem` fills partial stacks before empty slots. A
 * null item passed to `addItem` or `removeItem` fails here with a NullPointerException; Paper
 * checks for null first and throws an IllegalArgumentException.
 */
public class SimpleInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String legacyTitle;

    public SimpleInventory(InventoryHolder holder, int size, Component title) {
        this(holder, size, title == null ? null : LegacyComponentSerializer.legacySection().serialize(title));
    }

    /** A title given as a legacy §-string is kept exactly as given. */
    public SimpleInventory(InventoryHolder holder, int size, String legacyTitle) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.legacyTitle = legacyTitle;
    }

    /** The title as a legacy §-string (what InventoryView.getTitle() gives), or null. */
    public String legacyTitle() {
        return legacyTitle;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** The first slot index addItem may use. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int max = Math.min(item.getMaxStackSize(), 64);
            while (true) {
                int partial = firstPartial(item);
                if (partial < 0) {
                    int free = firstEmpty();
                    if (free < 0) {
                        leftover.put(i, item);
                        break;
                    }
                    if (item.getAmount() <= max) {
                        setItem(free, item);
                        break;
                    }
                    ItemStack stack = item.clone();
                    stack.setAmount(max);
                    slots[free] = stack;
                    item.setAmount(item.getAmount() - max);
                } else {
                    ItemStack stack = slots[partial];
                    int total = item.getAmount() + stack.getAmount();
                    if (total <= stack.getMaxStackSize()) {
                        stack.setAmount(total);
                        break;
                    }
                    stack.setAmount(stack.getMaxStackSize());
                    item.setAmount(total - stack.getMaxStackSize());
                }
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = slots[i];
            if (stack != null && stack.getAmount() < stack.getMaxStackSize() && stack.isSimilar(item)) return i;
        }
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int toDelete = item.getAmount();
            for (int slot = 0; slot < slots.length && toDelete > 0; slot++) {
                ItemStack stack = slots[slot];
                if (stack == null || !stack.isSimilar(item)) continue;
                if (stack.getAmount() <= toDelete) {
                    toDelete -= stack.getAmount();
                    slots[slot] = null;
                } else {
                    stack.setAmount(stack.getAmount() - toDelete);
                    toDelete = 0;
                }
            }
            if (toDelete > 0) {
                item.setAmount(toDelete);
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] result = new ItemStack[storageSize()];
        System.arraycopy(slots, 0, result, 0, result.length);
        return result;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : slots) {
            if (stack != null) return false;
        }
        return true;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
