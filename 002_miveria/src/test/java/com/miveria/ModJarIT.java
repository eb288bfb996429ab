/*
 * Runs the built mod jar under HostMain in a separate JVM through ServerJarIT.launch, feeding a
 * script that sells one of ten emeralds at the bank table.
 */
package com.miveria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's mod example: the stand-in NeoForge host in its own JVM, with the built jar. */
class ModJarIT {

    @TempDir
    Path dir;

    @Test
    void sellingAnEmeraldAtTheBankTableRaisesTheBalanceByTheRate() throws Exception {
        String out = ServerJarIT.launch("join Steve\ngive Steve minecraft:emerald 10\nuse Steve auctionhouse:bank_table\n"
                + "screen\npress dollar_sign\nscreen\nstop\n",
                "standin.neoforge.HostMain", "--mod", "target/auctionhouse-1.0.0.jar", "--dir", dir.toString());
        int pressed = out.indexOf("\"Emeralds: 9\"");
        // The last $0 balance must come before the count drops to 9, and $25, the default rate,
        // must come after it.
        assertTrue(out.lastIndexOf("\"Balance: $0\"") < pressed && out.indexOf("\"Balance: $25\"") > pressed, out);
    }
}
