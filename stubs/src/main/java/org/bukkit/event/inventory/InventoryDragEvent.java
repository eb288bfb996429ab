// Stand-in for the Paper API's org.bukkit.event.inventory.InventoryDragEvent (only the members the plugin calls).
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Map<Integer, ItemStack> addedItems;

    /** slots: raw slot to the stack it would hold after the drag. */
    public InventoryDragEvent(InventoryView what, ItemStack oldCursor, Map<Integer, ItemStack> slots) {
        // oldCursor is ignored here; Paper keeps it for getOldCursor.
        super(what);
        this.addedItems = Collections.unmodifiableMap(slots);
    }

    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
