package com.miveria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's start: the stand-in Paper server in its own JVM, with the built jar in its plugins folder. */
class ServerJarIT {

    @TempDir
    Path dir;

    @Test
    void theBuiltJarEnablesListsAndDisables() throws Exception {
        String classPath = "../stubs/target/stubs-1.0.0.jar" + File.pathSeparator
                + Files.readString(Path.of("../stubs/target/classpath.txt")).trim();
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "standin.paper.StandInServer", "--dir", dir.toString(),
                "--plugin", "target/auctionhouse-1.0.0.jar").redirectErrorStream(true).start();
        server.getOutputStream().write("join Alice op\ngive Alice DIAMOND 5\nAlice /ah sell 100 1\nAlice /ah\nstop\n"
                .getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().close();
        String out = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(server.waitFor(60, TimeUnit.SECONDS), out);
        assertTrue(out.contains("[AuctionHouse] AuctionHouse v1.0.0 enabled!"), out);
        assertTrue(out.contains("[Alice] [AH] Listed Diamond for $100.00 (#1)."), out);
        assertTrue(out.contains("[Alice] view: Auction House (1/1) (54 slots)\n  0: DIAMOND x1 | ---------- | Seller: Alice"), out);
        assertTrue(out.contains("[AuctionHouse] Disabling AuctionHouse v1.0.0"), out);
    }
}
