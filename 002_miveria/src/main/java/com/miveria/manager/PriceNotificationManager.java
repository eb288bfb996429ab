package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.Messages;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TaskHandle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Periodically compares average sale prices with the last values seen and broadcasts large swings.
 */
public class PriceNotificationManager {

    private final AuctionHousePlugin plugin;
    // Handle of the async notification check task
    private TaskHandle taskHandle;

    // In-memory tracking of last known prices
    private final Map<String, Double> lastKnownPricesByName = new ConcurrentHashMap<>();

    public PriceNotificationManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Start periodic notification task.
     * Uses runAsyncTimer so that getAveragePricesSince() (a DB query) runs
     * off the main thread. Only the player messages are scheduled
     * back to the main thread via runSync.
     */
    public void startNotificationTask() {
        // The interval is configured in seconds and converted to ticks at 20 per second; for
        // example, 300 seconds becomes 6000 ticks.
        long intervalTicks = plugin.getAuctionConfig().getPriceNotificationInterval() * 20L;

        taskHandle = SchedulerUtil.runAsyncTimer(plugin,
                this::checkPriceChanges,
                intervalTicks, intervalTicks);
    }

    /**
     * Stop notification task
     */
    public void stopNotificationTask() {
        if (taskHandle != null) {
            taskHandle.cancel();
            taskHandle = null;
        }
    }

    private void checkPriceChanges() {
        if (!plugin.getAuctionConfig().isModuleEnabled("price_notifications")) {
            return;
        }

        // The threshold is configured as a percent; for example, 10 becomes 0.10.
        double threshold = plugin.getAuctionConfig().getPriceNotificationThreshold() / 100.0;
        long intervalMs = plugin.getAuctionConfig().getPriceNotificationInterval() * 1000L;
        long since = System.currentTimeMillis() - intervalMs;

        // DB query running off main thread — no main-thread block
        Map<String, Double> currentPrices = plugin.getStorage().getAveragePricesSince(since);

        for (Map.Entry<String, Double> entry : currentPrices.entrySet()) {
            String matName = entry.getKey();
            double current = entry.getValue();

            // Zero or negative averages are skipped, so the division below never uses zero as the
            // previous price.
            if (current <= 0) continue;

            Double previous = lastKnownPricesByName.get(matName);  // read thread-safe
            // The first sighting only records a baseline and sends no notification.
            if (previous == null) {
                lastKnownPricesByName.put(matName, current);
                continue;
            }

            double change = Math.abs((current - previous) / previous);

            if (change >= threshold) {
                String direction = current > previous ? "increased" : "decreased";
                // The percent is truncated; for example, a change from 100 to 115.9 reports 15.
                int pct = (int) (change * 100);

                // Schedule player notifications back to the main thread
                SchedulerUtil.runSync(plugin, () -> {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission("auction.notifications")) {
                            // Send the fully-substituted message (prefixed)
                            player.sendMessage(
                                Messages.prefixed("price-notification",
                                    "{item}",      matName,
                                    "{direction}", direction,
                                    "{percent}",   String.valueOf(pct)));
                        }
                    }
                });

                // The baseline moves only when a notification fires, so small drifts add up until
                // they cross the threshold.
                lastKnownPricesByName.put(matName, current);
            }
        }
    }
}
