/*
 * Defines the ATM block and its block entity; a server-side use sends the clicking player two
 * packets, first the exchange rate and then the open-screen request. The rate goes first, so it is
 * already on the client when the screen opens. No other state is kept on the block, and each
 * placed table gets its own BankTableBlockEntity.
 */
package com.miveria.block;

import com.miveria.blockentity.BankTableBlockEntity;
import com.miveria.Config;
import com.miveria.network.payload.S2COpenBankTable;
import com.miveria.network.payload.S2CSyncAtmRate;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The bank table (ATM). A right-click on the server tells that player's client to open the ATM screen, which
 * asks for the balance when it opens.
 */
public class BankTableBlock extends BaseEntityBlock {
    /**
     * simpleCodec serializes the block from its Properties alone.
     */
    public static final MapCodec<BankTableBlock> CODEC = simpleCodec(BankTableBlock::new);

    public BankTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BankTableBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client this check fails, so the rate and open packets are sent only once per
        // click, from the server.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // The config value is read at each click, so a changed rate reaches the next opening;
            // its range keeps it at 1 or more.
            PacketDistributor.sendToPlayer(sp, new S2CSyncAtmRate(Config.ATMConfig.DOLLARS_PER_EMERALD.get()));
            PacketDistributor.sendToPlayer(sp, new S2COpenBankTable());
        }
        return InteractionResult.SUCCESS;
    }
}
