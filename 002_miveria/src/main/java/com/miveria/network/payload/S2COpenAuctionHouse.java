/*
 * A data-free server command that opens the auction house screen on the client. The command runs
 * on the client's main thread and is ignored when there is no local player or the screen is
 * already showing.
 */
package com.miveria.network.payload;

import com.miveria.AuctionHouse;
import com.miveria.client.AuctionHouseScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record S2COpenAuctionHouse() implements CustomPacketPayload {
    public static final Type<S2COpenAuctionHouse> TYPE =
            new Type<>(AuctionHouse.rl("s2c_open_auctionhouse"));

    /**
     * No fields, so nothing is written or read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2COpenAuctionHouse> STREAM_CODEC =
            StreamCodec.unit(new S2COpenAuctionHouse());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(S2COpenAuctionHouse msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var mc = Minecraft.getInstance();
            // Without a local player, no world is loaded, so the command is dropped.
            if (mc.player == null) return;

            // Prevent re-opening if already open
            if (mc.screen instanceof AuctionHouseScreen) return;

            // Open the AH menu/screen
            mc.setScreen(new AuctionHouseScreen());
        });
    }
}
