package com.miveria.listener;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.Messages;
import com.miveria.event.AuctionCreatedEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Limits each player to one new listing per {@code anti-spam.cooldown} seconds by cancelling
 * AuctionCreatedEvent; AuctionManager then gives back the items and the listing fee.
 */
public class AntiSpamListener implements Listener {

    private final AuctionHousePlugin plugin;
    /** Player UUID -> time of their last accepted listing (epoch millis). */
    private final Map<UUID, Long> lastListing = new ConcurrentHashMap<>();

    public AntiSpamListener(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOW runs before NORMAL and HIGH handlers. ignoreCancelled skips listings that are already
     * refused, so those never start a cooldown.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAuctionCreated(AuctionCreatedEvent event) {
        // Module and cooldown are read each time, so changes from the dashboard apply at once.
        if (!plugin.getAuctionConfig().isModuleEnabled("anti_spam")) return;
        Player seller = event.getSeller();
        // The config value is in seconds, so 5 becomes 5000 ms.
        long cooldownMs = plugin.getAuctionConfig().getAntiSpamCooldown() * 1000L;
        // A cooldown of 0 or less turns the limit off.
        if (seller == null || cooldownMs <= 0) return;

        long now = System.currentTimeMillis();
        Long last = lastListing.get(seller.getUniqueId());
        if (last != null && now - last < cooldownMs) {
            event.setCancelled(true);
            // Rounded up, so the last partial second still shows as 1.
            long left = (cooldownMs - (now - last) + 999) / 1000;
            Messages.sendMessage(seller, "anti-spam-cooldown", "{seconds}", String.valueOf(left));
            return;
        }
        // Only listings that pass the check reset the cooldown; refused attempts do not extend it.
        lastListing.put(seller.getUniqueId(), now);
    }
}
