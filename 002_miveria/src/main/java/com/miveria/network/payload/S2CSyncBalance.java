/*
 * Carries an account balance from server to client as one long and, on arrival, stores it in the
 * client-side cache. The type id registers the payload, and the codec writes and reads that single
 * field in the same order.
 */
package com.miveria.network.payload;

import com.miveria.AuctionHouse;
import com.miveria.client.ah.AHClientCache;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record S2CSyncBalance(long balance) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<S2CSyncBalance> TYPE =
            new CustomPacketPayload.Type<>(AuctionHouse.rl("s2c_sync_balance"));

    public static final StreamCodec<RegistryFriendlyByteBuf, S2CSyncBalance> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeLong(msg.balance()),
                    buf -> new S2CSyncBalance(buf.readLong())
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(S2CSyncBalance msg, IPayloadContext ctx) {
        // enqueueWork runs the update on the main game thread instead of the network thread, so
        // the cache is only written from that thread.
        ctx.enqueueWork(() -> {
            // Cliente armazena o saldo localmente
            AHClientCache.setBalance(msg.balance());
        });
    }
}
