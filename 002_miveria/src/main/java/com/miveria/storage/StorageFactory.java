package com.miveria.storage;

import com.miveria.config.AuctionConfig;

import java.io.File;

/**
 * Chooses the storage backend from the configured type string.
 */
public class StorageFactory {

    /**
     * Creates the appropriate StorageProvider based on the config's storage type.
     *
     * @param config     the auction config containing storage settings
     * @param dataFolder the plugin data folder (used for SQLite database file path)
     * @return the configured StorageProvider (unconnected - must call initialize())
     */
    public static StorageProvider create(AuctionConfig config, File dataFolder) {
        // Lowercasing makes "MySQL" and "mysql" select the same backend; a null type throws here.
        String type = config.getStorageType().toLowerCase();

        return switch (type) {
            case "mysql" -> new MySQLStorage(
                    config.getMySQLHost(),
                    config.getMySQLPort(),
                    config.getMySQLDatabase(),
                    config.getMySQLUsername(),
                    config.getMySQLPassword(),
                    config.getMySQLPoolSize(),
                    config.getMySQLMinIdle(),
                    config.getMySQLConnectionTimeout(),
                    config.getMySQLMaxLifetime(),
                    config.getMySQLKeepaliveTime()
            );
            case "sqlite" -> new SQLiteStorage(dataFolder);
            // Any unrecognised type falls back to SQLite, so a misspelt type never fails creation.
            default -> new SQLiteStorage(dataFolder);
        };
    }
}
