/*
 * Exchanges between a player's bank balance and emeralds at the configured dollars-per-emerald
 * rate. The client sends a direction flag and an amount. The server clamps the amount, then either
 * debits the balance and hands out emeralds, or takes emeralds through removeItems and credits the
 * balance. Afterwards it pushes the inventory and the re-read balance back to the player. Example:
 * rate 100, buy 70 clamps to 64 emeralds costing 6400; with a balance of 5000 the request returns
 * with nothing changed and nothing sent.
 */
package com.miveria.network.payload;

import com.miveria.Config;
import com.miveria.bank.BankData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: ATM exchange request. */
public record C2SAtmExchange(boolean buy, int amount) implements CustomPacketPayload {
    public static final Type<C2SAtmExchange> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "c2s_atm_exchange")
    );

    /**
     * Wire format is one boolean followed by a four-byte int, read back in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SAtmExchange> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public C2SAtmExchange decode(FriendlyByteBuf buf) {
                    return new C2SAtmExchange(
                            buf.readBoolean(),
                            buf.readInt()
                    );
                }

                @Override
                public void encode(FriendlyByteBuf buf, C2SAtmExchange v) {
                    buf.writeBoolean(v.buy());
                    buf.writeInt(v.amount());
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(C2SAtmExchange msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p)) return;

            // Clamps to 1..64, so 0 or a negative amount becomes 1 and 70 becomes 64.
            int amount = Math.max(1, Math.min(64, msg.amount()));
            int rate = Config.ATMConfig.DOLLARS_PER_EMERALD.get();
            // A zero or negative configured rate is treated as 1, so an exchange never costs or
            // pays nothing or a negative sum.
            if (rate <= 0) rate = 1;

            var server = p.level().getServer();
            var bank = BankData.get(server);
            long bal = bank.getBalance(p.getUUID());

            if (msg.buy()) {
                // Spend dollars, give emeralds
                long cost = (long) rate * amount;
                // Insufficient funds abort before any state changes, and no sync packet is sent.
                if (bal < cost) return;

                bank.setBalance(p.getUUID(), bal - cost);

                var give = new ItemStack(Items.EMERALD, amount);
                // When not everything fits, the portion still held in give is dropped at the
                // player's feet rather than lost.
                if (!p.getInventory().add(give)) {
                    p.drop(give, false);
                }
            } else {
                // Sell emeralds, get dollars
                if (!removeItems(p, Items.EMERALD, amount)) return;

                // The product is computed in long; selling 10 emeralds at rate 100 adds 1000.
                long gain = (long) rate * amount;
                bank.setBalance(p.getUUID(), bal + gain);
            }

            // Sync inventory + balance to client
            p.getInventory().setChanged();
            // Pushes the changed slots to the client so the emeralds added or removed show up at
            // once.
            p.inventoryMenu.broadcastChanges();

            // Re-reads the stored balance instead of using the locally computed value, so the
            // client receives whatever the bank actually holds.
            long newBal = bank.getBalance(p.getUUID());
            p.connection.send(new ClientboundCustomPayloadPacket(new S2CSyncBalance(newBal)));
        });
    }

    /**
     * Works in two passes over every slot the inventory reports. The first pass counts matching
     * items and returns false without touching anything if the total is short. The second pass
     * shrinks stacks from the lowest slot index until the amount is met. Example: slots holding 10
     * and 60 emeralds with amount 64 lose 10, then 54.
     */
    private static boolean removeItems(ServerPlayer p, Item item, int amount) {
        int remaining = amount;
        var inv = p.getInventory();

        // Only take items when the full amount is present
        int available = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && st.is(item)) available += st.getCount();
        }
        if (available < amount) return false;

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !st.is(item)) continue;

            // Takes the whole stack or only what is still owed, whichever is smaller.
            int take = Math.min(st.getCount(), remaining);
            st.shrink(take);
            remaining -= take;
            if (remaining <= 0) return true;
        }
        // Reached only if the second pass found fewer items than the first pass counted.
        return false;
    }
}
