/*
 * Supplies the three MySQL-specific pieces SqlStorage asks for: a HikariCP configuration filled in
 * by the constructor, the CREATE TABLE statements with their indexes declared inline, and the
 * silent-bid upsert in MySQL syntax. SqlStorage.initialize builds the pool from poolConfig and
 * then runs the schema statements in array order. Every query after that is the shared SQL in
 * SqlStorage.
 */
package com.miveria.storage;

import com.zaxxer.hikari.HikariConfig;

/**
 * MySQL / MariaDB backend over a HikariCP pool sized by storage.mysql.pool.*.
 */
public class MySQLStorage extends SqlStorage {

    /**
     * Appended to each CREATE TABLE below, so every table uses InnoDB and the utf8mb4 character
     * set, which holds any Unicode character, four-byte ones included, in names and serialized
     * items.
     */
    private static final String TABLE = " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    /**
     * Created once and returned as is by poolConfig; the constructor only records settings and
     * opens no connection.
     */
    private final HikariConfig config = new HikariConfig();

    /**
     * Timeouts and lifetimes are in milliseconds, as HikariConfig expects; minIdle is the number
     * of idle connections the pool tries to keep and maxPoolSize the bound on open ones.
     */
    public MySQLStorage(String host, int port, String database, String user, String password, int maxPoolSize,
                        int minIdle, long connectionTimeoutMs, long maxLifetimeMs, long keepaliveTimeMs) {
        // Labels this pool in Hikari's log lines and thread names.
        config.setPoolName("AuctionHouse-MySQL");
        // The MySQL JDBC driver must be on the classpath, or creating the pool in initialize
        // fails.
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database);
        config.setUsername(user);
        config.setPassword(password);
        config.setMaximumPoolSize(maxPoolSize);
        config.setMinimumIdle(minIdle);
        config.setConnectionTimeout(connectionTimeoutMs);
        // Connections older than this are retired and replaced once they are no longer in use.
        config.setMaxLifetime(maxLifetimeMs);
        // Interval at which Hikari tests idle connections so they stay usable between queries.
        config.setKeepaliveTime(keepaliveTimeMs);
    }

    /**
     * Hands the same configuration object to SqlStorage.initialize, which builds the
     * HikariDataSource from it.
     */
    @Override
    protected HikariConfig poolConfig() {
        return config;
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table and its indexes as they are, so a column
     * added here does not reach a database that already has the table.
     */
    @Override
    protected String[] schema() {
        // Money columns are DECIMAL(19,2), two digits after the point, except the DOUBLE price in
        // ah_price_history; times are BIGINT epoch milliseconds; serialized items go in MEDIUMTEXT
        // and UUIDs in 36-character strings.
        return new String[]{
            "CREATE TABLE IF NOT EXISTS ah_auctions (id INT AUTO_INCREMENT PRIMARY KEY, seller VARCHAR(36) NOT NULL,"
                + " seller_name VARCHAR(64), item MEDIUMTEXT NOT NULL, item_name TEXT, material VARCHAR(64) NOT NULL,"
                + " price DECIMAL(19,2) NOT NULL, quantity INT NOT NULL DEFAULT 1, created_at BIGINT NOT NULL,"
                + " expires_at BIGINT NOT NULL, status VARCHAR(16) NOT NULL, category VARCHAR(32) NOT NULL,"
                + " scheduled BOOLEAN NOT NULL DEFAULT 0, scheduled_start BIGINT NOT NULL DEFAULT 0,"
                + " auction_type VARCHAR(16) NOT NULL DEFAULT 'BUY_NOW', highest_bidder VARCHAR(36),"
                + " highest_bid DECIMAL(19,2) NOT NULL DEFAULT 0, INDEX (status, material), INDEX (seller))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ah_buy_orders (id INT AUTO_INCREMENT PRIMARY KEY, buyer VARCHAR(36) NOT NULL,"
                + " buyer_name VARCHAR(64), item_type VARCHAR(64) NOT NULL, nbt_data MEDIUMTEXT, unit_price DECIMAL(19,2) NOT NULL,"
                + " total_quantity INT NOT NULL, filled_quantity INT NOT NULL DEFAULT 0,"
                + " escrowed_amount DECIMAL(19,2) NOT NULL DEFAULT 0, created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL,"
                + " cancelled BOOLEAN NOT NULL DEFAULT 0, INDEX (item_type), INDEX (buyer))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ah_buy_order_fills (id INT AUTO_INCREMENT PRIMARY KEY, order_id INT NOT NULL,"
                + " buyer_uuid VARCHAR(36) NOT NULL, item MEDIUMTEXT NOT NULL, fill_quantity INT NOT NULL, seller_uuid VARCHAR(36),"
                + " seller_name VARCHAR(64), unit_price DECIMAL(19,2) NOT NULL, filled_at BIGINT NOT NULL,"
                + " claimed BOOLEAN NOT NULL DEFAULT 0, INDEX (buyer_uuid, claimed), INDEX (order_id))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ah_mailbox (id INT AUTO_INCREMENT PRIMARY KEY, player_uuid VARCHAR(36) NOT NULL,"
                + " item MEDIUMTEXT NOT NULL, item_name TEXT, source VARCHAR(64), created_at BIGINT NOT NULL,"
                + " claimed BOOLEAN NOT NULL DEFAULT 0, INDEX (player_uuid, claimed))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ah_price_history (id INT AUTO_INCREMENT PRIMARY KEY, material VARCHAR(64) NOT NULL,"
                + " item_key VARCHAR(255) NOT NULL, price DOUBLE NOT NULL, sold_at BIGINT NOT NULL,"
                + " INDEX (item_key, sold_at))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ah_transactions (id INT AUTO_INCREMENT PRIMARY KEY, auction_id INT NOT NULL,"
                + " action VARCHAR(16) NOT NULL, actor_uuid VARCHAR(36), actor_name VARCHAR(64), target_uuid VARCHAR(36),"
                + " target_name VARCHAR(64), price DECIMAL(19,2) NOT NULL DEFAULT 0, tax DECIMAL(19,2) NOT NULL DEFAULT 0,"
                + " item_name TEXT, created_at BIGINT NOT NULL, INDEX (created_at), INDEX (auction_id))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ah_silent_bids (id INT AUTO_INCREMENT PRIMARY KEY, auction_id INT NOT NULL,"
                + " bidder VARCHAR(36) NOT NULL, amount DECIMAL(19,2) NOT NULL, placed_at BIGINT NOT NULL,"
                + " UNIQUE (auction_id, bidder))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ah_expired_items (id INT AUTO_INCREMENT PRIMARY KEY, owner_uuid VARCHAR(36) NOT NULL,"
                + " auction_id INT NOT NULL, item MEDIUMTEXT NOT NULL, item_name TEXT, expired_at BIGINT NOT NULL,"
                + " returned BOOLEAN NOT NULL DEFAULT 0, INDEX (owner_uuid, returned))" + TABLE
        };
    }

    /**
     * The UNIQUE (auction_id, bidder) key on ah_silent_bids is what sends a second bid from the
     * same bidder into ON DUPLICATE KEY; VALUES(col) is the value this insert tried to write, so
     * amount and placed_at are replaced while the row keeps its id.
     */
    @Override
    protected String upsertBidSql() {
        return "INSERT INTO ah_silent_bids (auction_id, bidder, amount, placed_at) VALUES (?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE amount = VALUES(amount), placed_at = VALUES(placed_at)";
    }
}
