package com.miveria.listener;

import com.gamingmesh.jobs.api.JobsPrePaymentEvent;
import com.miveria.AuctionHousePlugin;
import com.miveria.gui.AuctionGuiHolder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.InventoryHolder;

/**
 * Keeps Jobs from paying for actions done while an auction house screen is open. Every click in
 * those screens is cancelled, so nothing done there is real job work.
 */
public class JobsIntegrationListener implements Listener {

    private final AuctionHousePlugin plugin;

    public JobsIntegrationListener(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled: a payment another plugin already refused is left alone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onJobsPrePayment(JobsPrePaymentEvent event) {
        // The module can be switched off from the dashboard while the listener stays registered.
        if (!plugin.getAuctionConfig().isModuleEnabled("jobs_integration")) return;
        // Jobs gives an OfflinePlayer; getPlayer() is null when they are not online.
        Player player = event.getPlayer().getPlayer();
        if (player == null) return;
        // Only the top inventory's holder identifies an auction house screen.
        InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
        // Every auction house screen has its own holder class in the gui package.
        if (holder != null && holder.getClass().getPackageName().equals(AuctionGuiHolder.class.getPackageName())) {
            event.setCancelled(true);
        }
    }
}
