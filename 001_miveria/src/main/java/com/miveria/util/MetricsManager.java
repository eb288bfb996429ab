/*
 * Starts bStats reporting when the metrics config flag is true, which is the default, and
 * registers a pie chart for the economy backend name and line charts for listing and display
 * counts; shutdown stops it.
 */
package com.miveria.util;

import com.miveria.AuctionHousePlugin;
import com.miveria.lib.bstats.bukkit.Metrics;
import com.miveria.lib.bstats.charts.SimplePie;
import com.miveria.lib.bstats.charts.SingleLineChart;

public final class MetricsManager {
    // bStats plugin id
    public static final int PLUGIN_ID = 0;
    private Metrics metrics;

    public void start(AuctionHousePlugin plugin) {
        if (!plugin.getConfig().getBoolean("metrics", true)) {
            plugin.getLogger().info("bStats metrics are disabled in config.yml.");
            return;
        }
        // Any exception during setup is logged as a warning instead of propagating, so a failed
        // start does not stop the caller.
        try {
            metrics = new Metrics(plugin, PLUGIN_ID);
            metrics.addCustomChart(new SimplePie("economy_backend", () -> plugin.economy().backendName()));
            // The suppliers are lambdas, so the counts are read each time a chart is reported, not
            // once at startup.
            metrics.addCustomChart(new SingleLineChart("listings", () -> plugin.auctions().getListings().size()));
            metrics.addCustomChart(new SingleLineChart("displays", () -> plugin.displays().all().size()));
            plugin.getLogger().info("bStats metrics enabled.");
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not start bStats metrics: " + exception.getMessage());
        }
    }

    public void shutdown() {
        // The null check lets shutdown run when start was skipped, and clearing the field makes a
        // second call do nothing.
        if (metrics != null) { metrics.shutdown(); metrics = null; }
    }
}
