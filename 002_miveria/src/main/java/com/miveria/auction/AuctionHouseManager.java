package com.miveria.auction;

import com.miveria.auction.dto.ListingDTO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

/**
 * The singleton holding the listings the GUI shows; every change writes the full list back through
 * the JSON store.
 */
public final class AuctionHouseManager {
    public static final AuctionHouseManager INSTANCE = new AuctionHouseManager();
    private MinecraftServer server;

    /**
     * Copy-on-write lets the loop in removeById and the snapshots run while other threads change
     * the list, with no exception.
     */
    private final List<Listing> listings = new CopyOnWriteArrayList<>();

    private AuctionHouseManager() {}

    /** Bind the live server instance and immediately load from JSON (source of truth). */
    public void bindServer(MinecraftServer server) {
        this.server = server;

        // Clearing first means a rebind to a new server drops any listings kept from the last one.
        listings.clear();

        // Load fresh from the JSON file
        List<Listing> loaded = AuctionHouseJsonStore.load(server);

        // De-dupe by UUID just in case
        var map = new LinkedHashMap<UUID, Listing>();
        for (Listing l : loaded) {
            // The first record for an id is kept and later copies are dropped; the order they were
            // loaded in stays the same.
            map.putIfAbsent(l.id(), l);
        }
        listings.addAll(map.values());

        // Normalize the file (rewrite JSON to match canonical state)
        save();
    }

    /** Read-only snapshot for GUIs etc. */
    public List<Listing> snapshot() {
        return List.copyOf(listings);
    }

    /** Add/replace listing and persist. */
    public void add(Listing l) {
        // Swapping out an entry that has the same id keeps ids unique, but the new version moves
        // to the end of the list.
        listings.removeIf(x -> x.id().equals(l.id()));
        listings.add(l);
        save();
    }

    /** Remove by ID and persist. */
    public Listing removeById(UUID id) {
        for (Listing l : listings) {
            if (l.id().equals(id)) {
                listings.remove(l);
                save();
                return l;
            }
        }
        return null;
    }

    /** Build DTOs (null icon). */
    public List<ListingDTO> buildDtoSnapshot() {
        // Icons are left null here and must be built by whoever reads the DTO.
        return snapshot().stream()
                .map(l -> new ListingDTO(l.id(), l.sellerName(), l.itemId(), l.count(), l.price(), null))
                .toList();
    }

    private void save() {
        // Changes made before bindServer stay in memory only and are lost when the next bind
        // clears the list.
        if (server == null) {
            System.out.println("[AuctionHouse] save() skipped: server == null");
            return;
        }
        System.out.println("[AuctionHouse] save() -> writing JSON");
        AuctionHouseJsonStore.save(server, snapshot());
    }
}
