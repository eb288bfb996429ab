package com.miveria;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.io.TempDir;

/** What the tests of the Pro managers and screens share: the server on Vault in a fresh folder, the plugin, its players. */
abstract class ProJobsTest {

    @TempDir
    Path dir;

    AuctionHousePlugin plugin;

    /** Starts on Vault with the values set in the shipped config.yml. */
    TestServer start(Map<String, Object> values) throws Exception {
        TestServer server = TestServer.startWithConfig(dir, values, "Vault");
        // Read back only once start has run, from the server it just launched.
        plugin = (AuctionHousePlugin) Bukkit.getPluginManager().getPlugin("AuctionHouse");
        return server;
    }

    static Player player(String name) {
        return Bukkit.getServer().getPlayerExact(name);
    }
}
