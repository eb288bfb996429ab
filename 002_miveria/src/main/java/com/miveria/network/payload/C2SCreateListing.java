/*
 * Turns part of a stack in the player's main inventory into an auction listing, charging a listing
 * fee of a tenth of the total price, with a minimum of 1. The handler validates the request,
 * withdraws the fee and sends the new balance. It then removes the items and refunds the fee if
 * nothing came out. Finally it stores the listing and broadcasts a fresh listing snapshot to every
 * player.
 */
package com.miveria.network.payload;

import com.miveria.auction.AuctionHouseManager;
import com.miveria.auction.Listing;
import com.miveria.bank.BankData;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: request to create a listing from inventory slot. */
public record C2SCreateListing(int slot, int qty, int price) implements CustomPacketPayload {
    public static final Type<C2SCreateListing> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "c2s_create_listing")
    );

    /**
     * Three var-ints in the order slot, qty, price, matching the record's constructor order.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SCreateListing> STREAM_CODEC =
            StreamCodec.composite(
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, C2SCreateListing::slot,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, C2SCreateListing::qty,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, C2SCreateListing::price,
                    // composite(fields…, ctor) - keep arguments in the same order as fields
                    C2SCreateListing::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(C2SCreateListing msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            int slot = msg.slot();
            int qty = msg.qty();
            int price = msg.price();

            // Accepts only slots 0 through 35, the hotbar and main inventory.
            if (slot < 0 || slot >= 36) return;
            if (qty < 1) return;
            // A price of zero is allowed and still incurs the minimum fee of 1.
            if (price < 0) return;

            var inv = sp.getInventory();
            ItemStack stack = inv.getItem(slot);
            if (stack.isEmpty()) return;

            int maxQty = stack.getCount();
            // Requests above the stack size are trimmed, so asking for 100 from a stack of 16
            // lists 16.
            if (qty > maxQty) qty = maxQty;

            long total = (long) price * qty;
            // Example: price 50 with qty 16 gives total 800 and fee 80; price 3 with qty 2 gives
            // total 6, where 6/10 = 0 is raised to 1.
            long fee = Math.max(1L, total / 10L);

            var server = sp.level().getServer();
            if (server == null) return;

            BankData bank = BankData.get(server);

            // If the withdrawal is refused, the request ends with items and balance untouched.
            if (!bank.withdraw(sp.getUUID(), fee)) return;

            long newBal = bank.getBalance(sp.getUUID());
            PacketDistributor.sendToPlayer(sp, new S2CSyncBalance(newBal));

            // Splits off up to qty items from the slot, leaving the remainder in place.
            ItemStack removed = inv.removeItem(slot, qty);
            if (removed.isEmpty()) {
                bank.deposit(sp.getUUID(), fee); // refund if removal failed
                return;
            }

            // Only the item's registry id and count go into the listing.
            String itemId = BuiltInRegistries.ITEM.getKey(removed.getItem()).toString();
            Listing listing = new Listing(
                    UUID.randomUUID(),
                    sp.getUUID().toString(),
                    sp.getName().getString(),
                    itemId,
                    removed.getCount(),
                    price
            );

            // The listing is stored before the snapshot is built, so the broadcast already
            // includes it.
            AuctionHouseManager.INSTANCE.add(listing);
            PacketDistributor.sendToAllPlayers(
                    new S2CSyncListings(AuctionHouseManager.INSTANCE.buildDtoSnapshot())
            );
        });
    }

}
