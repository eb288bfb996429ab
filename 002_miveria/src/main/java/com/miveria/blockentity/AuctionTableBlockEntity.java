/*
 * Block entity for the auction table; it holds no state and only binds its position and block
 * state to the registered type.
 */
package com.miveria.blockentity;

import com.miveria.AuctionHouse;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AuctionTableBlockEntity extends BlockEntity {

    public AuctionTableBlockEntity(BlockPos pos, BlockState state) {
        super(AuctionHouse.AUCTION_TABLE_BE.get(), pos, state);
    }
}
