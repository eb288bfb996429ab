/*
 * Sends the full auction listing list from server to client and replaces the client cache with it.
 * The outer codec writes a count and then each entry through the per-entry codec, and decoding
 * reads them back in that same order.
 */
package com.miveria.network.payload;

import com.miveria.auction.dto.ListingDTO;
import com.miveria.client.ah.AHClientCache;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record S2CSyncListings(List<ListingDTO> listings) implements CustomPacketPayload {

    /**
     * The id uses a literal namespace, so both sides must register this exact id for the payload
     * to be matched.
     */
    public static final CustomPacketPayload.Type<S2CSyncListings> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("auctionhouse", "s2c_sync_listings")
            );

    /**
     * Encodes one listing as fixed fields: id, seller name, item id, count, price and an NBT tag.
     * Decode must read them in exactly the order encode writes them.
     */
    private static final StreamCodec<FriendlyByteBuf, ListingDTO> DTO_CODEC =
            new StreamCodec<>() {
                @Override
                public ListingDTO decode(FriendlyByteBuf buf) {
                    // The UUID travels as two longs, most significant first, which matches the
                    // writes in encode.
                    UUID id = new UUID(buf.readLong(), buf.readLong());
                    // The 64 and 128 limits are maximum string lengths and must match the writer's
                    // limits, or reading fails on longer text.
                    String sellerName = buf.readUtf(64);
                    String itemId = buf.readUtf(128);
                    int count = buf.readVarInt();
                    int price = buf.readVarInt();
                    // The tag can be absent, because buildDtoSnapshot always sends null here.
                    CompoundTag extra = buf.readNbt();
                    return new ListingDTO(id, sellerName, itemId, count, price, extra);
                }

                @Override
                public void encode(FriendlyByteBuf buf, ListingDTO v) {
                    buf.writeLong(v.id().getMostSignificantBits());
                    buf.writeLong(v.id().getLeastSignificantBits());
                    buf.writeUtf(v.sellerName(), 64);
                    buf.writeUtf(v.itemId(), 128);
                    buf.writeVarInt(v.count());
                    buf.writeVarInt(v.price());
                    buf.writeNbt(v.extra());
                }
            };

    // Lista
    public static final StreamCodec<FriendlyByteBuf, S2CSyncListings> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public S2CSyncListings decode(FriendlyByteBuf buf) {
                    // The size comes first as a varint. For example, three listings are written as
                    // 3 followed by three entry records.
                    int size = buf.readVarInt();
                    List<ListingDTO> list = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        list.add(DTO_CODEC.decode(buf));
                    }
                    return new S2CSyncListings(list);
                }

                @Override
                public void encode(FriendlyByteBuf buf, S2CSyncListings msg) {
                    buf.writeVarInt(msg.listings().size());
                    for (ListingDTO l : msg.listings()) {
                        DTO_CODEC.encode(buf, l);
                    }
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // Handler S2C: atualiza o cache local do cliente
    public static void handle(S2CSyncListings msg, IPayloadContext ctx) {
        // The whole list is replaced on the main thread, not merged, so the client keeps only what
        // the latest packet holds.
        ctx.enqueueWork(() -> AHClientCache.setListings(msg.listings()));
    }
}
