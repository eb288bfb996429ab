/*
 * Starts imports of external auction data files on behalf of a command sender. Each of the four
 * public methods resolves a fixed file name inside the given directory. If the file is absent, it
 * tells the sender and returns; otherwise it runs the matching importer inside a task given to
 * SchedulerUtil.runAsync. The importer's two-element result (listings, then mailbox items) or its
 * exception message is sent back to the sender from a task given to SchedulerUtil.runSync. No
 * state is shared between calls, and each run builds a new importer.
 */
package com.miveria.migration;

import com.miveria.AuctionHousePlugin;
import com.miveria.util.SchedulerUtil;

import java.io.File;

import org.bukkit.command.CommandSender;

public class MigrationEngine {

    private final AuctionHousePlugin plugin;

    public MigrationEngine(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    public void importFromCrazyAuctions(CommandSender sender, File dataDir) {
        // Both YAML-based imports look for a file named data.yml, so which source format is
        // assumed depends only on which method is called.
        File dataFile = new File(dataDir, "data.yml");
        // The existence check runs in the calling method before any task is scheduled, so a wrong
        // directory is reported at once and nothing is imported.
        if (!dataFile.exists()) {
            // §c, §e and §a are Minecraft formatting codes that color error, progress and success
            // messages red, yellow and green.
            sender.sendMessage("§c[AH Migration] CrazyAuctions data.yml not found at: " + dataFile.getPath());
            return;
        }

        sender.sendMessage("§e[AH Migration] Starting CrazyAuctions import from " + dataFile.getPath() + "...");

        SchedulerUtil.runAsync(plugin, () -> {
            try {
                CrazyAuctionsImporter importer = new CrazyAuctionsImporter(plugin);
                // Index 0 holds saved listings and index 1 holds mailbox items, the order in which
                // every importer here returns them.
                int[] result = importer.importFrom(dataFile);
                int listings = result[0];
                int mailbox = result[1];
                // The reply is handed to SchedulerUtil.runSync instead of being sent from the
                // import task, and the counts are read from final locals captured by the lambda.
                SchedulerUtil.runSync(plugin, () ->
                    sender.sendMessage("§a[AH Migration] CrazyAuctions import complete! " +
                        listings + " listings, " + mailbox + " mailbox items imported."));
            } catch (Exception e) {
                // Any exception the importer throws ends the run, and it is logged and sent to the
                // sender; a null getMessage prints as the text null.
                plugin.getLogger().severe("[AH Migration] CrazyAuctions import failed: " + e.getMessage());
                SchedulerUtil.runSync(plugin, () ->
                    sender.sendMessage("§c[AH Migration] Import failed: " + e.getMessage()));
            }
        });
    }

    public void importFromZAuctionHouse(CommandSender sender, File dataDir) {
        // The SQLite-backed imports differ only in file name: auctions.db here, data.db for the
        // other database import.
        File dbFile = new File(dataDir, "auctions.db");
        if (!dbFile.exists()) {
            sender.sendMessage("§c[AH Migration] zAuctionHouse auctions.db not found at: " + dbFile.getPath());
            return;
        }

        sender.sendMessage("§e[AH Migration] Starting zAuctionHouse import from " + dbFile.getPath() + "...");

        SchedulerUtil.runAsync(plugin, () -> {
            try {
                ZAuctionHouseImporter importer = new ZAuctionHouseImporter(plugin);
                int[] result = importer.importFrom(dbFile);
                int listings = result[0];
                int mailbox = result[1];
                SchedulerUtil.runSync(plugin, () ->
                    sender.sendMessage("§a[AH Migration] zAuctionHouse import complete! " +
                        listings + " listings, " + mailbox + " mailbox items imported."));
            } catch (Exception e) {
                plugin.getLogger().severe("[AH Migration] zAuctionHouse import failed: " + e.getMessage());
                SchedulerUtil.runSync(plugin, () ->
                    sender.sendMessage("§c[AH Migration] Import failed: " + e.getMessage()));
            }
        });
    }

    public void importFromFadah(CommandSender sender, File dataDir) {
        File dbFile = new File(dataDir, "data.db");
        if (!dbFile.exists()) {
            sender.sendMessage("§c[AH Migration] Fadah data.db not found at: " + dbFile.getPath());
            return;
        }

        sender.sendMessage("§e[AH Migration] Starting Fadah import from " + dbFile.getPath() + "...");

        SchedulerUtil.runAsync(plugin, () -> {
            try {
                FadahImporter importer = new FadahImporter(plugin);
                int[] result = importer.importFrom(dbFile);
                int listings = result[0];
                int mailbox = result[1];
                SchedulerUtil.runSync(plugin, () ->
                    sender.sendMessage("§a[AH Migration] Fadah import complete! " +
                        listings + " listings, " + mailbox + " mailbox items imported."));
            } catch (Exception e) {
                plugin.getLogger().severe("[AH Migration] Fadah import failed: " + e.getMessage());
                SchedulerUtil.runSync(plugin, () ->
                    sender.sendMessage("§c[AH Migration] Import failed: " + e.getMessage()));
            }
        });
    }

    public void importFromAkarian(CommandSender sender, File dataDir) {
        // Same flow as the other YAML import; only the importer class and the message text differ.
        File dataFile = new File(dataDir, "data.yml");
        if (!dataFile.exists()) {
            sender.sendMessage("§c[AH Migration] Akarian data.yml not found at: " + dataFile.getPath());
            return;
        }

        sender.sendMessage("§e[AH Migration] Starting Akarian AuctionHouse import from " + dataFile.getPath() + "...");

        SchedulerUtil.runAsync(plugin, () -> {
            try {
                AkarianImporter importer = new AkarianImporter(plugin);
                int[] result = importer.importFrom(dataFile);
                int listings = result[0];
                int mailbox = result[1];
                SchedulerUtil.runSync(plugin, () ->
                    sender.sendMessage("§a[AH Migration] Akarian import complete! " +
                        listings + " listings, " + mailbox + " mailbox items imported."));
            } catch (Exception e) {
                plugin.getLogger().severe("[AH Migration] Akarian import failed: " + e.getMessage());
                SchedulerUtil.runSync(plugin, () ->
                    sender.sendMessage("§c[AH Migration] Import failed: " + e.getMessage()));
            }
        });
    }
}
