package com.miveria;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;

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
        server = new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Starts on the folder with the stand-in plugins named (Vault, PlayerPoints, ...); read() gives the start's output. */
    public static TestServer start(Path dir, String... with) throws Exception {
        // A test that failed before its stop leaves its server running.
        if (Bukkit.getServer() instanceof StandInServer left) left.stop();
        TestServer test = new TestServer(dir);
        test.server.start(List.of(with), TestServer.class.getClassLoader());
        return test;
    }

    /** Writes config.yml into the plugin's data folder (the rest comes from the jar's defaults), then starts as start does and reads the start's output. */
    public static TestServer startWithConfig(Path dir, String config, String... with) throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("plugins/AuctionHouse")).resolve("config.yml"), config);
        TestServer test = start(dir, with);
        test.read();
        return test;
    }

    /** Runs the work on the main thread, where the plugin's hooks are called, and returns what it printed. */
    public String onMain(Runnable work) {
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("AuctionHouse"), work);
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
        String since = all.substring(mark);
        mark = all.length();
        return since;
    }

    /** Disables the plugins and stops the server; returns what it printed. */
    public String stop() {
        return send("stop");
    }
}
