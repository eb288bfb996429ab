package com.miveria;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.paper.StandInServer;

/**
 * The stand-in Paper server as the README starts it, with the plugin of the class path in place of its jar: the
 * console lines go in, the output comes back as it would be printed.
 */
public final class TestServer {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final StandInServer server;
    private int mark;

    private TestServer(Path dir) {
        // Autoflush into the buffer, so read sees every line as soon as it is printed.
        server = new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Starts on the folder with the stand-in plugins named (Vault, PlayerPoints, ...); read() gives the start's output. */
    public static TestServer start(Path dir, String... with) throws Exception {
        // A test that failed before its stop leaves its server running.
        if (Bukkit.getServer() instanceof StandInServer left) left.stop();
        TestServer test = new TestServer(dir);
        // The test class loader supplies the plugin from the class path instead of a jar.
        test.server.start(List.of(with), TestServer.class.getClassLoader());
        return test;
    }

    /** Sets the values in config.yml (see config), then starts as start does and reads the start's output. */
    public static TestServer startWithConfig(Path dir, Map<String, Object> values, String... with) throws Exception {
        config(dir, values);
        TestServer test = start(dir, with);
        // Discards the start's output, so the first send returns only its own lines.
        test.read();
        return test;
    }

    /** Sets the values ("auctions.sales-tax") in the plugin's config.yml: the one in its data folder, else the shipped one. */
    public static void config(Path dir, Map<String, Object> values) throws Exception {
        File file = dir.resolve("plugins/AuctionHouse/config.yml").toFile();
        YamlConfiguration config = new YamlConfiguration();
        // An existing data-folder config is edited in place, so values from an earlier start in
        // the same folder are kept.
        if (file.exists()) config.load(file);
        else try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Keys are dotted paths, so "economy.category-providers.FOOD" sets a nested value.
        values.forEach(config::set);
        config.save(file);
    }

    /** Runs the work on the main thread, where the plugin's hooks are called, and returns what it printed. */
    public String onMain(Runnable work) {
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("AuctionHouse"), work);
        // The wait gives the scheduled task a tick to run before the output is read.
        return send("wait 0.1");
    }

    /** Runs the lines, each once the work of the one before is done; returns the output since the last read. */
    public String send(String... lines) {
        for (String line : lines) server.execute(line);
        return read();
    }

    /** The output since the last read or send. */
    public String read() {
        String all = out.toString(StandardCharsets.UTF_8);
        // mark is a character index into the whole output. The buffer is never cleared, so each
        // read decodes everything printed so far.
        String since = all.substring(mark);
        mark = all.length();
        return since;
    }

    /** Disables the plugins and stops the server; returns what it printed. */
    public String stop() {
        return send("stop");
    }
}
