/*
 * Static helpers, each sending one payload to the server and returning nothing; callers learn
 * results only from the sync packets the server sends back.
 */
package com.miveria.client.ah;

import com.miveria.network.payload.C2SBuyListing;
import com.miveria.network.payload.C2SRequestBalance;
import com.miveria.network.payload.C2SRequestListings;

import java.util.UUID;

import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side requests to the server; the answers come back as S2CSyncBalance and S2CSyncListings.
 */
public final class AHNetClient {
    private AHNetClient() {}

    public static void requestBalance() {
        ClientPacketDistributor.sendToServer(new C2SRequestBalance());
    }

    public static void requestListings() {
        ClientPacketDistributor.sendToServer(new C2SRequestListings());
    }

    /**
     * Only the listing id is sent; the server decides whether the purchase goes through.
     */
    public static void buy(UUID listingId) {
        ClientPacketDistributor.sendToServer(new C2SBuyListing(listingId));
    }
}
