/*
 * An empty client request for the player's current bank balance. The server answers only the
 * sender with an S2CSyncBalance carrying the value stored in BankData for that player's UUID.
 */
package com.miveria.network.payload;

import com.miveria.AuctionHouse;
import com.miveria.bank.BankData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: "Please send me the authoritative balance." */
public record C2SRequestBalance() implements CustomPacketPayload {
    public static final Type<C2SRequestBalance> TYPE =
            new Type<>(AuctionHouse.rl("c2s_request_balance"));

    /**
     * A unit codec writes no bytes and decodes to this same instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SRequestBalance> STREAM_CODEC =
            StreamCodec.unit(new C2SRequestBalance());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /* ---------------- Server-side handler ---------------- */
    public static void handle(C2SRequestBalance msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The player is cast directly, without the instanceof check the other server handlers
            // use.
            ServerPlayer player = (ServerPlayer) ctx.player();
            var server = player.level().getServer();
            var bank = BankData.get(server);
            // Read on the main thread through enqueueWork, after any bank change already applied
            // there.
            long bal = bank.getBalance(player.getUUID());

            // send back balance
            player.connection.send(new ClientboundCustomPayloadPacket(
                    new S2CSyncBalance(bal)
            ));
        });
    }
}
