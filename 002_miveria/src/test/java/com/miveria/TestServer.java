package com.miveria;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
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
