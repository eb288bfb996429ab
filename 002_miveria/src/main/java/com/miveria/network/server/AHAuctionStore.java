/*
 * Holds the server's auction listings in memory in one shared instance, with every public method
 * synchronized on it. Callers add and remove entries by id, and read them through copies rather
 * than the live list.
 */
package com.miveria.network.server;

import com.miveria.auction.dto.ListingDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Armazena a lista de leilões em memória no servidor.
 * Thread-safe simples com synchronized.
 */
public class AHAuctionStore {
    public static final AHAuctionStore INSTANCE = new AHAuctionStore();

    public record Listing(UUID id, String sellerName, ItemStack stack, int price) {}

    private final List<Listing> listings = new ArrayList<>();

    public synchronized void add(Listing l) {
        listings.add(l);
    }

    /**
     * Returns a new list, so callers can iterate it while other threads add or remove entries.
     */
    public synchronized List<Listing> snapshot() {
        return new ArrayList<>(listings);
    }

    /**
     * Removes and returns the first entry with a matching id, or null if there is none.
     */
    public synchronized Listing removeById(UUID id) {
        for (int i = 0; i < listings.size(); i++) {
            if (listings.get(i).id().equals(id)) {
                return listings.remove(i);
            }
        }
        return null;
    }

    /**
     * Turns each stack into its registry key and count. For example, 16 diamonds become
     * "minecraft:diamond" with count 16, and the extra tag is always null.
     */
    public synchronized List<ListingDTO> buildDtoSnapshot() {
        return listings.stream()
                .map(l -> {
                    String itemId = BuiltInRegistries.ITEM.getKey(l.stack().getItem()).toString();
                    int count = l.stack().getCount();
                    CompoundTag extra = null;
                    // snapshot leve: sem NBT
                    return new ListingDTO(l.id(), l.sellerName(), itemId, count, l.price(), extra);
                })
                .toList();
    }
}
