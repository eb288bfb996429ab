// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs (only VAR_INT).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;

public interface ByteBufCodecs {

    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
}
