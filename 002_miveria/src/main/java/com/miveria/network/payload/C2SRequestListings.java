/*
 * An empty client request for the auction listings. The server replies only to the requesting
 * player with a snapshot built by AuctionHouseManager.
 */
package com.miveria.network.payload;

import com.miveria.auction.AuctionHouseManager;
import com.miveria.auction.dto.ListingDTO;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record C2SRequestListings() implements CustomPacketPayload {
    public static final Type<C2SRequestListings> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "c2s_request_listings")
    );

    /**
     * Carries no data; the packet type alone is the request.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SRequestListings> STREAM_CODEC =
            StreamCodec.unit(new C2SRequestListings());


    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(C2SRequestListings msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Unlike creating a listing, this reply goes to the requesting player alone, not to
            // everyone.
            if (ctx.player() instanceof ServerPlayer sp) {
                // A fresh snapshot is built for each request.
                List<ListingDTO> dtoList = AuctionHouseManager.INSTANCE.buildDtoSnapshot();
                sp.connection.send(new ClientboundCustomPayloadPacket(new S2CSyncListings(dtoList)));
            }
        });
    }

}
