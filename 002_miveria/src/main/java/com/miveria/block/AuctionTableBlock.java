/*
 * Defines the auction table block and its block entity; a use of the block on the server sends
 * that player one open-screen packet and nothing else. The block keeps no state of its own: the
 * codec rebuilds it from its Properties, and each placed table gets its own
 * AuctionTableBlockEntity.
 */
package com.miveria.block;

import com.miveria.blockentity.AuctionTableBlockEntity;
import com.miveria.network.payload.S2COpenAuctionHouse;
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
 * The auction table. A right-click on the server tells that player's client to open the auction screen, which
 * then asks for the balance and listings itself.
 */
public class AuctionTableBlock extends BaseEntityBlock {
    /**
     * simpleCodec serializes the block from its Properties alone, which is all this block carries.
     */
    public static final MapCodec<AuctionTableBlock> CODEC = simpleCodec(AuctionTableBlock::new);

    public AuctionTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AuctionTableBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the check fails and nothing is sent, so the packet goes out once per
        // click, from the server copy only.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, new S2COpenAuctionHouse());
        }
        // SUCCESS is returned on both sides, so the click counts as handled whether or not a
        // packet was sent.
        return InteractionResult.SUCCESS;
    }
}
