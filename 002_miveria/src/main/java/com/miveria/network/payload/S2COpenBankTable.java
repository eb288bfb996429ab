/*
 * A data-free server command that opens the bank table screen on the client. It is ignored when no
 * local player exists or a BankTableScreen is already the current screen.
 */
package com.miveria.network.payload;

import com.miveria.AuctionHouse;
import com.miveria.client.BankTableScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record S2COpenBankTable() implements CustomPacketPayload {
    public static final Type<S2COpenBankTable> TYPE =
            new Type<>(AuctionHouse.rl("s2c_open_bank_table"));

    /**
     * The unit codec means the packet's type alone triggers the screen.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2COpenBankTable> STREAM_CODEC =
            StreamCodec.unit(new S2COpenBankTable());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(S2COpenBankTable msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var mc = Minecraft.getInstance();
            // Returns early while no local player exists, so no screen opens.
            if (mc.player == null) return;

            // Prevent re-opening if already open
            if (mc.screen instanceof BankTableScreen) return;

            // Open the bank table screen
            mc.setScreen(new BankTableScreen());
        });
    }
}
