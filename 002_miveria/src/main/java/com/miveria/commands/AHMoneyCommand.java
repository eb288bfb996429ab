/*
 * Registers the /ahmoney command tree with Brigadier and reads or writes balances through
 * BankData.get(server). The bare command and get only read and reply in chat to the sender. Set
 * and give share change(), which writes first, then reads the stored balance back and uses that
 * value both for the S2CSyncBalance sent to the target and for the reply. Only change() sends a
 * sync packet.
 */
package com.miveria.commands;

import com.miveria.bank.BankData;
import com.miveria.network.payload.S2CSyncBalance;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * /ahmoney: balances of real, online players in BankData.
 * - ahmoney                          your own balance (any player)
 * - ahmoney get <player>             (permission 2)
 * - ahmoney set|give <player> <amt>  (permission 2); the player's screens get the new balance at once
 */
public final class AHMoneyCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("ahmoney")
                        .executes(ctx -> {
                            // getPlayerOrException throws a CommandSyntaxException when the source
                            // is not a player, so the bare command fails from the console.
                            ServerPlayer self = ctx.getSource().getPlayerOrException();
                            long bal = BankData.get(ctx.getSource().getServer()).getBalance(self.getUUID());
                            // false means the reply goes only to the sender and is not broadcast
                            // to other operators.
                            ctx.getSource().sendSuccess(() -> Component.literal("[AuctionHouse] Balance: $" + bal), false);
                            return 1;
                        })
                        .then(Commands.literal("get")
                                .requires(src -> src.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            // EntityArgument.player() resolves exactly one online
                                            // player; a name or selector that matches none fails
                                            // the command with a syntax error.
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            long bal = BankData.get(ctx.getSource().getServer()).getBalance(target.getUUID());
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "[AuctionHouse] " + target.getName().getString() + " balance = $" + bal), false);
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.literal("set")
                                .requires(src -> src.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                                .executes(ctx -> change(ctx, false))
                                        )
                                )
                        )
                        .then(Commands.literal("give")
                                .requires(src -> src.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                                .executes(ctx -> change(ctx, true))
                                        )
                                )
                        )
        );
    }

    /** Sets or adds to the player's balance, then syncs it to that player. */
    private static int change(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        long amount = LongArgumentType.getLong(ctx, "amount");
        BankData bank = BankData.get(ctx.getSource().getServer());

        // longArg(0) rejects negative amounts at parse time, so give never subtracts and set 0 is
        // the lowest balance an operator can set.
        if (add) bank.deposit(target.getUUID(), amount);
        else bank.setBalance(target.getUUID(), amount);

        // The balance is read back instead of reusing the amount, so for give the reply shows the
        // stored total; for example, if deposit adds, a balance of 40 given 10 shows 50.
        long bal = bank.getBalance(target.getUUID());
        // Pushing the value now lets an open screen on the target's client update without asking
        // for it.
        PacketDistributor.sendToPlayer(target, new S2CSyncBalance(bal));
        // true also broadcasts the change to other operators, so balance edits are visible to
        // them.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "[AuctionHouse] " + target.getName().getString() + " balance = $" + bal), true);
        // Brigadier takes the returned 1 as the command's result count.
        return 1;
    }

    private AHMoneyCommand() {}
}
