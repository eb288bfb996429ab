package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.model.PriceHistory;
import com.miveria.util.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

/**
 * Writes recent sales to a CSV file under the plugin's exports folder, one row per sale.
 */
public class ExportManager {

    private final AuctionHousePlugin plugin;

    public ExportManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    public File exportToCSV() {
        File exportDir = new File(plugin.getDataFolder(), "exports");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        // The millisecond timestamp keeps each export from overwriting an earlier one, unless two
        // run in the same millisecond.
        String filename = "price_history_" + System.currentTimeMillis() + ".csv";
        File file = new File(exportDir, filename);

        // Get price history for last 30 days (2592000000L = 30 * 24 * 60 * 60 * 1000)
        long since = System.currentTimeMillis() - 2592000000L;
        List<PriceHistory> history = plugin.getStorage().getAllPriceHistory(since);

        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            // Write CSV header
            writer.println("material,price,sold_at");

            // Write data
            for (PriceHistory entry : history) {
                // Material name, price to two decimals, formatted sale time; a comma inside the
                // formatted time or price (Locale.ROOT: a point for decimals) would break the
                // column layout.
                writer.printf(Locale.ROOT, "%s,%.2f,%s%n",
                    entry.getItemType().name(),
                    entry.getPrice(),
                    TimeUtil.formatTimestamp(entry.getSoldAt())
                );
            }
            // PrintWriter keeps write errors (a full disk) to itself until asked
            if (writer.checkError()) throw new IOException("write error on " + file.getName());

            return file;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to export price history: " + e.getMessage());
            // Callers must handle null, which means the file could not be written; the file may
            // then exist partly written.
            return null;
        }
    }
}
