/*
 * Registers the mod's network payloads on the "1" protocol version. Five client-to-server payloads
 * get a codec and a server handler here. Five server-to-client payloads get only a codec here, and
 * their handlers are attached separately in registerClientPayloads. Each handler lambda forwards
 * to the payload record's static handle method. Those methods queue their work on the receiving
 * side's main thread.
 */
package com.miveria.network;

import com.miveria.network.payload.C2SAtmExchange;
import com.miveria.network.payload.C2SBuyListing;
import com.miveria.network.payload.C2SCreateListing;
import com.miveria.network.payload.C2SRequestBalance;
import com.miveria.network.payload.C2SRequestListings;
import com.miveria.network.payload.S2COpenAuctionHouse;
import com.miveria.network.payload.S2COpenBankTable;
import com.miveria.network.payload.S2CSyncAtmRate;
import com.miveria.network.payload.S2CSyncBalance;
import com.miveria.network.payload.S2CSyncListings;

import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class AHNetworking {

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this one version string, so changing it changes
        // the protocol version for all ten payloads at once.
        final PayloadRegistrar registrar = event.registrar("1");

        // server payloads
        registrar.playToServer(C2SCreateListing.TYPE, C2SCreateListing.STREAM_CODEC,
                (pkt, ctx) -> C2SCreateListing.handle(pkt, ctx));
        // Each playToServer call ties a payload TYPE to its codec and to the server-side method
        // that runs when that packet arrives.
        registrar.playToServer(C2SBuyListing.TYPE, C2SBuyListing.STREAM_CODEC,
                (pkt, ctx) -> C2SBuyListing.handle(pkt, ctx));
        registrar.playToServer(C2SRequestBalance.TYPE, C2SRequestBalance.STREAM_CODEC,
                (pkt, ctx) -> C2SRequestBalance.handle(pkt, ctx));
        registrar.playToServer(C2SRequestListings.TYPE, C2SRequestListings.STREAM_CODEC,
                (pkt, ctx) -> C2SRequestListings.handle(pkt, ctx));
        registrar.playToServer(C2SAtmExchange.TYPE, C2SAtmExchange.STREAM_CODEC,
                (pkt, ctx) -> C2SAtmExchange.handle(pkt, ctx));

        // client payloads
        registrar.playToClient(S2CSyncBalance.TYPE, S2CSyncBalance.STREAM_CODEC);
        // Client-bound payloads are registered with their codec alone; without the matching
        // register call in registerClientPayloads, the client would decode them but have no
        // handler.
        registrar.playToClient(S2CSyncListings.TYPE, S2CSyncListings.STREAM_CODEC);
        registrar.playToClient(S2COpenAuctionHouse.TYPE, S2COpenAuctionHouse.STREAM_CODEC);
        registrar.playToClient(S2COpenBankTable.TYPE, S2COpenBankTable.STREAM_CODEC);
        registrar.playToClient(S2CSyncAtmRate.TYPE, S2CSyncAtmRate.STREAM_CODEC);
    }

    /**
     * Attaches the client-side handlers for the five client-bound types registered above; each
     * TYPE here must be one of those given to playToClient in registerPayloads.
     */
    public static void registerClientPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(S2CSyncBalance.TYPE,
                (payload, ctx) -> S2CSyncBalance.handle(payload, ctx));

        event.register(S2CSyncListings.TYPE,
                (payload, ctx) -> S2CSyncListings.handle(payload, ctx));

        event.register(S2COpenAuctionHouse.TYPE,
                (payload, ctx) -> S2COpenAuctionHouse.handle(payload, ctx));

        event.register(S2COpenBankTable.TYPE,
                (payload, ctx) -> S2COpenBankTable.handle(payload, ctx));

        event.register(S2CSyncAtmRate.TYPE,
                (payload, ctx) -> S2CSyncAtmRate.handle(payload, ctx));
    }
}
