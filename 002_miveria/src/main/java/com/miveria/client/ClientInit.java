/*
 * Registers the auction table hint overlay on the game event bus so it runs after GUI rendering.
 */
package com.miveria.client;

import net.neoforged.neoforge.common.NeoForge;

public final class ClientInit {

    private ClientInit() {}

    public static void init() {
        // Client-side event
        NeoForge.EVENT_BUS.addListener(AHClientOverlay::onRenderGui);
    }
}
