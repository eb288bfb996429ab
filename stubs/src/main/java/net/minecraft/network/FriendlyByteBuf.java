// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a heap netty buffer (the real one wraps another)
// with Minecraft's VarInt, string and tag encodings.
package net.minecraft.network;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class FriendlyByteBuf extends UnpooledHeapByteBuf {

    private static final int TAG_TEXT_MAX = 32767;

    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        if (bytes > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        String text = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + bytes);
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** A type byte (0 for no tag, 10 for a compound), then the compound's string entries. */
    public CompoundTag readNbt() {
        if (readByte() == 0) return null;
        CompoundTag tag = new CompoundTag();
        // Entries here are a VarInt count, then key and value UTF pairs; Minecraft writes each
        // entry as a type byte, a modified-UTF-8 name and a payload, ending with a zero byte, so
        // the bytes differ.
        for (int i = readVarInt(); i > 0; i--) tag.putString(readUtf(TAG_TEXT_MAX), readUtf(TAG_TEXT_MAX));
        return tag;
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        CompoundTag compound = (CompoundTag) tag;
        writeByte(10);
        writeVarInt(compound.keySet().size());
        for (String key : compound.keySet()) {
            writeUtf(key, TAG_TEXT_MAX);
            writeUtf(compound.getString(key).orElseThrow(), TAG_TEXT_MAX);
        }
        return this;
    }
}
