/*
 * Checks that ConfigValidator stays quiet on the shipped config.yml and warns once for each bad
 * value after the file is rewritten. The plugin is built straight through JavaPluginLoader on a
 * temporary data folder, with no running server. A log handler on the plugin's logger collects
 * every WARNING message in the order it is logged, and the two validation passes share that one
 * list.
 */
package com.miveria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveria.AuctionHousePlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigValidatorTest {

    @Test
    void warnsOnlyAboutValuesOutOfRange(@TempDir Path dir) throws Exception {
        // The description names AuctionHousePlugin as the main class, and the data folder is the
        // temp dir, so saveDefaultConfig and reloadConfig work on dir/config.yml.
        AuctionHousePlugin plugin = (AuctionHousePlugin) new JavaPluginLoader(null).loadPlugin(
                new PluginDescriptionFile("AuctionHouse", "1.0.0", AuctionHousePlugin.class.getName()),
                dir.toFile(), getClass().getClassLoader());
        List<String> warnings = new ArrayList<>();
        // Only WARNING records are kept, as bare messages, so info lines from validation never
        // change the count.
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { if (r.getLevel() == Level.WARNING) warnings.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });

        plugin.saveDefaultConfig();
        new ConfigValidator(plugin).validateAll();
        assertEquals(List.of(), warnings, "the shipped config.yml");

        // Three bad values are written: a tax of 150, a min-price above the max-price, and a
        // world-restriction mode of Whitelist. The storage type of MySQL is also set, but the test
        // expects no warning for it.
        Files.writeString(dir.resolve("config.yml"), """
                auctions: {sales-tax: 150, min-price: 50, max-price: 10}
                storage: {type: MySQL}
                world-restriction: {mode: Whitelist}
                """);
        plugin.reloadConfig();
        new ConfigValidator(plugin).validateAll();
        // The list still holds anything from the first pass, so a count of exactly 3 also confirms
        // the shipped file added nothing. The index checks rely on the order in which the
        // validator runs its checks.
        assertEquals(3, warnings.size(), String.valueOf(warnings));
        assertTrue(warnings.get(0).contains("auctions.sales-tax"));
        assertTrue(warnings.get(1).contains("auctions.min-price"));
        assertTrue(warnings.get(2).contains("world-restriction.mode"));
    }
}
