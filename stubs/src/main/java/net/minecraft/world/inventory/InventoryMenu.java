// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu (only the sync to the client).
package net.minecraft.world.inventory;

public class InventoryMenu {

    private Runnable synchronizer = () -> {};

    public void broadcastChanges() {
        synchronizer.run();
    }
}
