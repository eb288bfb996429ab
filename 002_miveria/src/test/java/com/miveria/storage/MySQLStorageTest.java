/*
 * Supplies the MySQL backend to the shared storage contract. Before each test it reads the
 * connection settings from system properties and connects directly over JDBC to drop every table
 * whose name starts with ah_. It then builds the backend through a generated config, so the
 * backend creates its schema from nothing.
 */
package com.miveria.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.abort;

/**
 * Runs against the MariaDB/MySQL server named by -Dah.mysql.host, .port, .database, .user and
 * .password (.ci/mariadb.sh prints them). Without them the tests are skipped, or fail under CI.
 */
class MySQLStorageTest extends StorageContractTest {

    @Override
    StorageProvider open() throws Exception {
        String host = System.getProperty("ah.mysql.host");
        if (host == null || host.isBlank()) {
            String why = "MySQL settings missing: pass -Dah.mysql.host=... (see .ci/mariadb.sh)";
            // With the CI variable set, missing settings fail the run instead of silently skipping
            // every contract test.
            if (System.getenv("CI") != null) fail(why);
            abort(why);
        }
        // The port, database, user and password fall back to these defaults when their properties
        // are absent. Only the host is required.
        int port = Integer.parseInt(System.getProperty("ah.mysql.port", "3306"));
        String db = System.getProperty("ah.mysql.database", "auctionhouse_test");
        String user = System.getProperty("ah.mysql.user", "root");
        String password = System.getProperty("ah.mysql.password", "");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + db, user, password);
             Statement st = c.createStatement()) {
            // Names are gathered before any DROP runs, because executing another statement on the
            // same Statement closes the ResultSet that is still being read.
            List<String> tables = new ArrayList<>();
            // The backslash escapes LIKE's single-character wildcard, so only names that begin
            // with the literal ah_ match.
            try (ResultSet rs = st.executeQuery("SHOW TABLES LIKE 'ah\\_%'")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            for (String table : tables) st.execute("DROP TABLE " + table);
        }
        return assertInstanceOf(MySQLStorage.class, fromConfig(String.format("""
                storage:
                  type: MySQL
                  mysql:
                    host: '%s'
                    port: %d
                    database: '%s'
                    username: '%s'
                    password: '%s'
                    pool: {maximum-pool-size: 4, minimum-idle: 1}
                """, host, port, db, user, password)));
    }
}
