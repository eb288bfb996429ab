/*
 * Registers the /ahdebug command for sources with permission level 2, which moves bank money for
 * made-up buyers and makes auction purchases as them, each buyer named on the command line. fakeId
 * turns each name into a fixed UUID, so the same name always reaches the same BankData account.
 * The money subcommands read or write that balance directly. Both buy subcommands resolve a
 * listing id and call executeBuy, which takes the listing out of AuctionHouseManager, moves money
 * from buyer to seller, gives the item to a player and pushes balance and listing updates to
 * clients.
 */
package com.miveria.commands;

import com.miveria.auction.AuctionHouseManager;
import com.miveria.auction.Listing;
import com.miveria.bank.BankData;
import com.miveria.network.payload.S2CSyncBalance;
import com.miveria.network.payload.S2CSyncListings;
import com.miveria.util.AHItemUtil;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * /ahdebug:
 * - money get/set/give for arbitrary buyer name
 * - buy firstas <buyerName>   (buys first listing)
 * - buy as <listingId> <buyerName>
 *
 * IMPORTANT:
 * - Uses BankData for balances.
 * - Item delivered to the fake buyer if online, otherwise to the command sender (op / source player).
 */
public final class AHDebugCommand {

    /**
     * The requires check sits on the root literal, so it gates every subcommand below it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("ahdebug")
                        .requires(src -> src.hasPermission(2))

                        // ahdebug money get/set/give <buyer> <amt?>
                        .then(Commands.literal("money")
                                .then(Commands.literal("get")
                                        .then(Commands.argument("buyerName", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    CommandSourceStack src = ctx.getSource();
                                                    MinecraftServer server = src.getServer();

                                                    String name = StringArgumentType.getString(ctx, "buyerName");
                                                    UUID id = fakeId(name);

                                                    // Get only reads the balance, and its reply is not
                                                    // broadcast to other operators (false), unlike set
                                                    // and give, which pass true.
                                                    long bal = BankData.get(server).getBalance(id);
                                                    src.sendSuccess(() -> Component.literal("[AHDebug] " + name + " balance = $" + bal), false);
                                                    return 1;
                                                })
                                        )
                                )
                                .then(Commands.literal("set")
                                        .then(Commands.argument("buyerName", StringArgumentType.word())
                                                .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                                        .executes(ctx -> {
                                                            CommandSourceStack src = ctx.getSource();
                                                            MinecraftServer server = src.getServer();

                                                            String name = StringArgumentType.getString(ctx, "buyerName");
                                                            // longArg(0) rejects negative amounts while parsing,
                                                            // so set never writes a balance below zero.
                                                            long amount = LongArgumentType.getLong(ctx, "amount");

                                                            UUID id = fakeId(name);
                                                            BankData bank = BankData.get(server);
                                                            bank.setBalance(id, amount);

                                                            src.sendSuccess(() -> Component.literal("[AHDebug] set " + name + " = $" + amount), true);
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.literal("give")
                                        .then(Commands.argument("buyerName", StringArgumentType.word())
                                                .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                                        .executes(ctx -> {
                                                            CommandSourceStack src = ctx.getSource();
                                                            MinecraftServer server = src.getServer();

                                                            String name = StringArgumentType.getString(ctx, "buyerName");
                                                            long delta = LongArgumentType.getLong(ctx, "amount");

                                                            UUID id = fakeId(name);
                                                            BankData bank = BankData.get(server);

                                                            // Example: with oldBal = Long.MAX_VALUE - 5 and
                                                            // delta = 10, oldBal is greater than Long.MAX_VALUE
                                                            // - 10, so newBal becomes Long.MAX_VALUE and does
                                                            // not wrap to a negative number.
                                                            long oldBal = bank.getBalance(id);
                                                            // The sum stops at Long.MAX_VALUE instead of
                                                            // overflowing (delta is never negative).
                                                            long newBal = oldBal > Long.MAX_VALUE - delta ? Long.MAX_VALUE : oldBal + delta;

                                                            bank.setBalance(id, newBal);

                                                            src.sendSuccess(() -> Component.literal("[AHDebug] give " + name + " +$" + delta + " -> $" + newBal), true);
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )

                        // ahdebug buy firstas <buyerName>
                        // ahdebug buy as <listingId> <buyerName>
                        .then(Commands.literal("buy")

                                .then(Commands.literal("firstas")
                                        .then(Commands.argument("buyerName", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    CommandSourceStack src = ctx.getSource();
                                                    MinecraftServer server = src.getServer();

                                                    String buyerName = StringArgumentType.getString(ctx, "buyerName");
                                                    UUID buyerId = fakeId(buyerName);

                                                    // An empty snapshot ends the command with 0 before
                                                    // any money or listing is touched.
                                                    List<Listing> all = AuctionHouseManager.INSTANCE.snapshot();
                                                    if (all.isEmpty()) {
                                                        src.sendFailure(Component.literal("[AHDebug] No listings available."));
                                                        return 0;
                                                    }

                                                    // The listing at index 0 of the snapshot counts as
                                                    // first; only its id is passed on, and executeBuy
                                                    // finds the listing again by removing it from the
                                                    // manager.
                                                    Listing first = all.get(0);
                                                    // executeBuy's 1 or 0 becomes the command's result.
                                                    return executeBuy(server, src, first.id(), buyerId, buyerName);
                                                })
                                        )
                                )

                                .then(Commands.literal("as")
                                        .then(Commands.argument("listingId", StringArgumentType.word())
                                                .then(Commands.argument("buyerName", StringArgumentType.word())
                                                        .executes(ctx -> {
                                                            CommandSourceStack src = ctx.getSource();
                                                            MinecraftServer server = src.getServer();

                                                            String listingIdStr = StringArgumentType.getString(ctx, "listingId");
                                                            String buyerName = StringArgumentType.getString(ctx, "buyerName");

                                                            UUID listingId;
                                                            try {
                                                                // UUID.fromString throws on a malformed string; any
                                                                // exception here ends the command with 0 before a
                                                                // listing is touched.
                                                                listingId = UUID.fromString(listingIdStr);
                                                            } catch (Exception e) {
                                                                src.sendFailure(Component.literal("[AHDebug] Invalid listingId UUID: " + listingIdStr));
                                                                return 0;
                                                            }

                                                            // buyerName is passed along as well, but executeBuy
                                                            // uses it only in the final message.
                                                            UUID buyerId = fakeId(buyerName);
                                                            return executeBuy(server, src, listingId, buyerId, buyerName);
                                                        })
                                                )
                                        )
                                )
                        )
        );
    }

    /**
     * Returns 1 on a completed purchase and 0 otherwise. The listing is removed first, so each
     * failure path below (self-buy, undeliverable item, exception) adds it back, while the success
     * path leaves it removed.
     */
    private static int executeBuy(MinecraftServer server, CommandSourceStack src, UUID listingId, UUID buyerId, String buyerName) throws CommandSyntaxException {
        // A null result means no listing has this id, and nothing has changed yet.
        Listing listing = AuctionHouseManager.INSTANCE.removeById(listingId);
        if (listing == null) {
            src.sendFailure(Component.literal("[AHDebug] Listing not found: " + listingId));
            return 0;
        }

        try {
            // Negative prices are clamped to 0, so a purchase never pays the buyer. The price is
            // per item, as the listing fee counts it.
            long price = (long) Math.max(0, listing.price()) * listing.count();
            // Example: a price of 50 and a count of 3 give 150, and a price of -20 gives 0; the
            // cast comes before the multiply, so the product is computed in long.
            BankData bank = BankData.get(server);

            // Fake buyer balance comes from BankData
            long buyerBal = bank.getBalance(buyerId);

            // The seller id is stored as a string. If it is null, blank or not a UUID, sellerUuid
            // stays null, no one is paid and the self-buy check below is skipped.
            UUID sellerUuid = null;
            if (listing.sellerId() != null && !listing.sellerId().isBlank()) {
                try { sellerUuid = UUID.fromString(listing.sellerId()); } catch (Exception ignored) {}
            }

            // Simple self-buy block (debug also)
            if (sellerUuid != null && sellerUuid.equals(buyerId)) {
                // Nothing has moved yet, so re-adding the listing undoes everything.
                AuctionHouseManager.INSTANCE.add(listing);
                src.sendFailure(Component.literal("[AHDebug] Buyer and seller are same (blocked)."));
                return 0;
            }

            // The buyer is charged before the seller is paid and before a receiver is found, which
            // is why the console branch below has to reverse both balances.
            long newBuyerBal = buyerBal - price;

            // Deduct fake buyer money
            bank.setBalance(buyerId, newBuyerBal);

            // Pay seller (BankData + notify if online)
            if (sellerUuid != null) {
                long sellerBal = bank.getBalance(sellerUuid);
                long newSellerBal = sellerBal + price;
                bank.setBalance(sellerUuid, newSellerBal);

                // Only an online seller is sent the new balance; the stored balance changes either
                // way.
                ServerPlayer sellerOnline = server.getPlayerList().getPlayer(sellerUuid);
                if (sellerOnline != null) {
                    // The balance payload is wrapped in a vanilla custom-payload packet and sent
                    // straight on that player's connection.
                    sellerOnline.connection.send(new ClientboundCustomPayloadPacket(new S2CSyncBalance(newSellerBal)));
                }
            }

            // Item delivery:
            // - If fake buyer is online (rare), deliver to that player.
            // - Otherwise always deliver to the command sender (op).
            ServerPlayer buyerOnline = server.getPlayerList().getPlayer(buyerId);
            ServerPlayer receiver = buyerOnline;

            if (receiver == null) {
                // A console or command block source has no player entity, so there is no inventory
                // to put the item in.
                if (!(src.getEntity() instanceof ServerPlayer sp)) {
                    // If console runs and buyer offline, we can't deliver an item safely.
                    // Refund both sides best-effort.
                    bank.setBalance(buyerId, buyerBal);
                    if (sellerUuid != null) {
                        // undo seller pay
                        long sellerBal = bank.getBalance(sellerUuid);
                        bank.setBalance(sellerUuid, Math.max(0, sellerBal - price));
                    }
                    AuctionHouseManager.INSTANCE.add(listing);

                    src.sendFailure(Component.literal("[AHDebug] Fake buyer is offline and command source is not a player, can't deliver item."));
                    return 0;
                }

                // send item to command sender
                receiver = sp;
            }

            // Money has already moved at this point; if this throws, the catch block re-lists the
            // item but does not undo the balances.
            // What does not fit is dropped at the receiver's feet.
            var bought = AHItemUtil.stackFrom(listing.itemId(), listing.count());
            // Inventory.add shrinks the passed stack by what it stored, so a stack that is still
            // non-empty afterwards is exactly the part that did not fit.
            receiver.getInventory().add(bought);
            if (!bought.isEmpty()) receiver.drop(bought, false);

            // Sync buyer balance only if buyer is online
            if (buyerOnline != null) {
                // An offline buyer has no connection, so the new balance then lives only in
                // BankData.
                buyerOnline.connection.send(new ClientboundCustomPayloadPacket(new S2CSyncBalance(newBuyerBal)));
            }

            // Sync listings to everyone
            PacketDistributor.sendToAllPlayers(new S2CSyncListings(AuctionHouseManager.INSTANCE.buildDtoSnapshot()));
            PacketDistributor.sendToAllPlayers(new S2CSyncListings(AuctionHouseManager.INSTANCE.buildDtoSnapshot()));

            // receiver is reassigned above, so the lambda below cannot capture it; its name and
            // the whole message are read into locals first.
            String receiverName = receiver.getName().getString();
            String msgText = "[AHDebug] '" + buyerName + "' bought " + listing.itemId() + " x" + listing.count()
                    + " for $" + price
                    + " (buyer now $" + newBuyerBal + ")."
                    + " Item delivered to: " + receiverName;

            // true broadcasts the purchase report to other operators as well as the sender.
            src.sendSuccess(() -> Component.literal(msgText), true);
            return 1;

        } catch (Throwable t) {
            // safety: put listing back on error
            AuctionHouseManager.INSTANCE.add(listing);
            // Catching Throwable also covers errors, so these too put the listing back and return
            // 0 instead of propagating; the reply names the exception class and its message.
            src.sendFailure(Component.literal("[AHDebug] Buy failed: " + t.getClass().getSimpleName() + " - " + t.getMessage()));
            return 0;
        }
    }

    /**
     * nameUUIDFromBytes gives a name-based (MD5) UUID, so a name maps to the same id on every call
     * and after restarts, and the 'ahfake:' prefix keeps it apart from an id built from the bare
     * name.
     */
    private static UUID fakeId(String buyerName) {
        // deterministic UUID per name, safe for HashMap key usage
        return UUID.nameUUIDFromBytes(("ahfake:" + buyerName).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The private constructor stops instances; the class holds only static members.
     */
    private AHDebugCommand() {}
}
