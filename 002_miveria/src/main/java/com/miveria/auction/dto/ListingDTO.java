/*
 * Immutable value record describing a single auction listing, with optional extra NBT alongside.
 */
package com.miveria.auction.dto;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record ListingDTO(
        UUID id,
        String sellerName,
        String itemId,     // "minecraft:diamond"
        int count,
        int price,
        CompoundTag extra
) {}
