package com.miveria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's mod example: the stand-in NeoForge host in its own JVM, with the built jar. */
class ModJarIT {

    @TempDir
    Path dir;

    @Test
    void sellingAnEmeraldAtTheBankTableRaisesTheBalanceByTheRate() throws Exception {
        String classPath = "../stubs/target/stubs-1.0.0.jar" + File.pathSeparator
                + Files.readString(Path.of("../stubs/target/classpath.txt")).trim();
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "standin.neoforge.HostMain", "--mod", "target/auctionhouse-1.0.0.jar",
                "--dir", dir.toString()).redirectErrorStream(true).start();
        host.getOutputStream().write(("join Steve\ngive Steve minecraft:emerald 10\nuse Steve auctionhouse:bank_table\n"
                + "screen\npress dollar_sign\nscreen\nstop\n").getBytes(StandardCharsets.UTF_8));
        host.getOutputStream().close();
        String out = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(host.waitFor(60, TimeUnit.SECONDS), out);
        int pressed = out.indexOf("\"Emeralds: 9\"");
        assertTrue(out.lastIndexOf("\"Balance: $0\"") < pressed && out.indexOf("\"Balance: $25\"") > pressed, out);
    }
}
