/*
 * Carries the server's ATM exchange rate to the client, where it is stored in AHClientCache on the
 * client's main thread.
 */
package com.miveria.network.payload;

import com.miveria.AuctionHouse;
import com.miveria.client.ah.AHClientCache;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record S2CSyncAtmRate(int rate) implements CustomPacketPayload {
    public static final Type<S2CSyncAtmRate> TYPE =
            new Type<>(AuctionHouse.rl("s2c_sync_atm_rate"));

    /**
     * Encoder first, decoder second; the rate travels as a plain four-byte int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CSyncAtmRate> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeInt(msg.rate()),
                    buf -> new S2CSyncAtmRate(buf.readInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(S2CSyncAtmRate msg, IPayloadContext ctx) {
        // Each packet replaces the cached rate with the value it carries.
        ctx.enqueueWork(() -> AHClientCache.setAtmRate(msg.rate()));
    }
}
