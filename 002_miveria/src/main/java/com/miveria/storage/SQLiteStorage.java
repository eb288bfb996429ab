/*
 * Supplies the three SQLite pieces SqlStorage needs: a pool configuration pointing at one database
 * file inside the given folder, a schema in which each index is its own CREATE INDEX statement,
 * and the silent-bid upsert in SQLite syntax. SqlStorage.initialize calls poolConfig, opens the
 * pool, then runs the schema statements in array order, so each index statement runs after the
 * table it names. All other queries are the shared SQL in SqlStorage.
 */
package com.miveria.storage;

import com.zaxxer.hikari.HikariConfig;

import java.io.File;

/**
 * SQLite backend: one database file, auctions.db, in the plugin's data folder. The pool holds a
 * single connection, so writes never meet a locked database.
 */
public class SQLiteStorage extends SqlStorage {

    /**
     * Folder that will hold auctions.db; nothing is created on disk until poolConfig runs.
     */
    private final File dataFolder;

    public SQLiteStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * Builds a new configuration on each call, unlike the MySQL backend, which keeps one built in
     * its constructor.
     */
    @Override
    protected HikariConfig poolConfig() {
        // Creates the folder and any missing parents first, so the driver can create auctions.db
        // inside it on the first connection.
        dataFolder.mkdirs();
        HikariConfig config = new HikariConfig();
        config.setPoolName("AuctionHouse-SQLite");
        config.setDriverClassName("org.sqlite.JDBC");
        // An absolute path keeps the file's location independent of the process working directory.
        config.setJdbcUrl("jdbc:sqlite:" + new File(dataFolder, "auctions.db").getAbsolutePath());
        // One connection for the whole plugin: since SqlStorage borrows and returns a connection
        // for each statement, every query waits for this one in turn, up to the pool's connection
        // timeout.
        config.setMaximumPoolSize(1);
        return config;
    }

    /**
     * SQLite's CREATE TABLE cannot declare plain indexes inline, so each index is a separate
     * CREATE INDEX IF NOT EXISTS; index names share one namespace in the database file and must
     * stay distinct.
     */
    @Override
    protected String[] schema() {
        // INTEGER PRIMARY KEY AUTOINCREMENT makes id the rowid and never hands out a deleted id
        // again; declared types such as VARCHAR(36) and DECIMAL(19,2) only set column affinity, so
        // lengths are not enforced and amounts are held as integer or floating values.
        return new String[]{
            "CREATE TABLE IF NOT EXISTS ah_auctions (id INTEGER PRIMARY KEY AUTOINCREMENT, seller VARCHAR(36) NOT NULL,"
                + " seller_name VARCHAR(64), item TEXT NOT NULL, item_name TEXT, material VARCHAR(64) NOT NULL,"
                + " price DECIMAL(19,2) NOT NULL, quantity INTEGER NOT NULL DEFAULT 1, created_at BIGINT NOT NULL,"
                + " expires_at BIGINT NOT NULL, status VARCHAR(16) NOT NULL, category VARCHAR(32) NOT NULL,"
                + " scheduled BOOLEAN NOT NULL DEFAULT 0, scheduled_start BIGINT NOT NULL DEFAULT 0,"
                + " auction_type VARCHAR(16) NOT NULL DEFAULT 'BUY_NOW', highest_bidder VARCHAR(36),"
                + " highest_bid DECIMAL(19,2) NOT NULL DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS ah_auctions_status ON ah_auctions (status, material)",
            "CREATE INDEX IF NOT EXISTS ah_auctions_seller ON ah_auctions (seller)",
            "CREATE TABLE IF NOT EXISTS ah_buy_orders (id INTEGER PRIMARY KEY AUTOINCREMENT, buyer VARCHAR(36) NOT NULL,"
                + " buyer_name VARCHAR(64), item_type VARCHAR(64) NOT NULL, nbt_data TEXT, unit_price DECIMAL(19,2) NOT NULL,"
                + " total_quantity INTEGER NOT NULL, filled_quantity INTEGER NOT NULL DEFAULT 0,"
                + " escrowed_amount DECIMAL(19,2) NOT NULL DEFAULT 0, created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL,"
                + " cancelled BOOLEAN NOT NULL DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS ah_buy_orders_type ON ah_buy_orders (item_type)",
            "CREATE INDEX IF NOT EXISTS ah_buy_orders_buyer ON ah_buy_orders (buyer)",
            "CREATE TABLE IF NOT EXISTS ah_buy_order_fills (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER NOT NULL,"
                + " buyer_uuid VARCHAR(36) NOT NULL, item TEXT NOT NULL, fill_quantity INTEGER NOT NULL, seller_uuid VARCHAR(36),"
                + " seller_name VARCHAR(64), unit_price DECIMAL(19,2) NOT NULL, filled_at BIGINT NOT NULL,"
                + " claimed BOOLEAN NOT NULL DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS ah_fills_buyer ON ah_buy_order_fills (buyer_uuid, claimed)",
            "CREATE INDEX IF NOT EXISTS ah_fills_order ON ah_buy_order_fills (order_id)",
            "CREATE TABLE IF NOT EXISTS ah_mailbox (id INTEGER PRIMARY KEY AUTOINCREMENT, player_uuid VARCHAR(36) NOT NULL,"
                + " item TEXT NOT NULL, item_name TEXT, source VARCHAR(64), created_at BIGINT NOT NULL,"
                + " claimed BOOLEAN NOT NULL DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS ah_mailbox_player ON ah_mailbox (player_uuid, claimed)",
            "CREATE TABLE IF NOT EXISTS ah_price_history (id INTEGER PRIMARY KEY AUTOINCREMENT, material VARCHAR(64) NOT NULL,"
                + " item_key VARCHAR(255) NOT NULL, price DOUBLE NOT NULL, sold_at BIGINT NOT NULL)",
            "CREATE INDEX IF NOT EXISTS ah_price_history_key ON ah_price_history (item_key, sold_at)",
            "CREATE TABLE IF NOT EXISTS ah_transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, auction_id INTEGER NOT NULL,"
                + " action VARCHAR(16) NOT NULL, actor_uuid VARCHAR(36), actor_name VARCHAR(64), target_uuid VARCHAR(36),"
                + " target_name VARCHAR(64), price DECIMAL(19,2) NOT NULL DEFAULT 0, tax DECIMAL(19,2) NOT NULL DEFAULT 0,"
                + " item_name TEXT, created_at BIGINT NOT NULL)",
            "CREATE INDEX IF NOT EXISTS ah_transactions_time ON ah_transactions (created_at)",
            "CREATE INDEX IF NOT EXISTS ah_transactions_auction ON ah_transactions (auction_id)",
            "CREATE TABLE IF NOT EXISTS ah_silent_bids (id INTEGER PRIMARY KEY AUTOINCREMENT, auction_id INTEGER NOT NULL,"
                + " bidder VARCHAR(36) NOT NULL, amount DECIMAL(19,2) NOT NULL, placed_at BIGINT NOT NULL,"
                + " UNIQUE (auction_id, bidder))",
            "CREATE TABLE IF NOT EXISTS ah_expired_items (id INTEGER PRIMARY KEY AUTOINCREMENT, owner_uuid VARCHAR(36) NOT NULL,"
                + " auction_id INTEGER NOT NULL, item TEXT NOT NULL, item_name TEXT, expired_at BIGINT NOT NULL,"
                + " returned BOOLEAN NOT NULL DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS ah_expired_owner ON ah_expired_items (owner_uuid, returned)"
        };
    }

    /**
     * The conflict target must name the columns of the UNIQUE (auction_id, bidder) constraint;
     * excluded is the row the insert proposed, so a repeat bid overwrites amount and placed_at and
     * the row keeps its id.
     */
    @Override
    protected String upsertBidSql() {
        return "INSERT INTO ah_silent_bids (auction_id, bidder, amount, placed_at) VALUES (?, ?, ?, ?)"
                + " ON CONFLICT (auction_id, bidder) DO UPDATE SET amount = excluded.amount, placed_at = excluded.placed_at";
    }
}
