package com.miveria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's start: the stand-in Paper server in its own JVM, with the built jar in its plugins folder. */
class ServerJarIT {

    @TempDir
    Path dir;

    /** Runs the main class with its arguments on the stand-ins' class path in a JVM of its own, as the README does; returns its output. */
    static String launch(String lines, String... mainAndArgs) throws Exception {
        // Relative paths: the test runs from the module folder, with the stubs module built first.
        // classpath.txt holds the stubs' dependencies.
        String classPath = "../stubs/target/stubs-1.0.0.jar" + File.pathSeparator
                + Files.readString(Path.of("../stubs/target/classpath.txt")).trim();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath));
        command.addAll(List.of(mainAndArgs));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin after the lines gives the server an end of input. The "stop" line shuts it
        // down.
        process.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // All output is read before waitFor, so a full pipe cannot block the child while this
        // thread waits.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the JVM is still running after 60 s. The assertion then shows
        // what it printed.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        return out;
    }

    @Test
    void theBuiltJarEnablesListsAndDisables() throws Exception {
        String out = launch("join Alice op\ngive Alice DIAMOND 5\nAlice /ah sell 100 1\nAlice /ah\nstop\n",
                "standin.paper.StandInServer", "--dir", dir.toString(), "--plugin", "target/auctionhouse-1.0.0.jar");
        assertTrue(out.contains("[AuctionHouse] AuctionHouse v1.0.0 enabled!"), out);
        assertTrue(out.contains("[Alice] [AH] Listed Diamond for $100.00 (#1)."), out);
        assertTrue(out.contains("[Alice] view: Auction House (1/1) (54 slots)\n  0: DIAMOND x1 | ---------- | Seller: Alice"), out);
        assertTrue(out.contains("[AuctionHouse] Disabling AuctionHouse v1.0.0"), out);
    }
}
