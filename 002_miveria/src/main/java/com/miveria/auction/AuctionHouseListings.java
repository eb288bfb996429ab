package com.miveria.auction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * A static, lazily loaded store of listings keyed by id, with throttled writes to the JSON store.
 */
public final class AuctionHouseListings {
    private AuctionHouseListings() {}

    private static final Map<UUID, Listing> LISTINGS = new ConcurrentHashMap<>();

    // Set once the listings have been read from file
    private static boolean loaded = false;
    // The server whose world they were read from
    private static MinecraftServer loadedServer = null;

    private static boolean dirty = false;
    private static long lastSaveMillis = 0L;

    /** Load from file if not already loaded. */
    public static void ensureLoaded(MinecraftServer server) {
        // A new server (another world opened in the same game session) reads its own world's file.
        if (loaded && loadedServer == server) return;

        List<Listing> list = AuctionHouseJsonStore.load(server);
        LISTINGS.clear();
        for (Listing l : list) LISTINGS.put(l.id(), l);

        loaded = true;
        loadedServer = server;
        dirty = false;
    }

    /** Copy of all current listings. */
    public static List<Listing> all(MinecraftServer server) {
        ensureLoaded(server);
        return new ArrayList<>(LISTINGS.values());
    }

    public static Listing get(MinecraftServer server, UUID id) {
        ensureLoaded(server);
        return LISTINGS.get(id);
    }

    /** Add/remove + mark dirty + throttled save */
    public static void add(MinecraftServer server, Listing l) {
        ensureLoaded(server);
        LISTINGS.put(l.id(), l);
        markDirty();
        maybeSave(server);
    }

    /**
     * Removing an unknown id returns null and leaves the dirty state alone.
     */
    public static Listing remove(MinecraftServer server, UUID id) {
        ensureLoaded(server);
        Listing removed = LISTINGS.remove(id);
        if (removed != null) {
            markDirty();
            maybeSave(server);
        }
        return removed;
    }

    /** Force-save (used on server stop). */
    public static void saveNow(MinecraftServer server) {
        // Writes right away and ignores the throttle; it always writes, even when nothing is
        // dirty.
        ensureLoaded(server);
        AuctionHouseJsonStore.save(server, new ArrayList<>(LISTINGS.values()));
        dirty = false;
        lastSaveMillis = System.currentTimeMillis();
    }

    private static void markDirty() {
        dirty = true;
    }

    /** Simple throttle: flush the file at most once every ~2000ms when dirty. */
    private static void maybeSave(MinecraftServer server) {
        if (!dirty) return;
        long now = System.currentTimeMillis();
        // An earlier write time gives a 2000 ms window: with a save at t=1000, a change at t=2500
        // stays in memory and only the next change at t>=3000 writes it. Changes made near the end
        // are flushed only by saveNow.
        if (now - lastSaveMillis < 2000L) return; // throttle window
        saveNow(server);
    }

    /**
     * This fires only if the class is registered on the game event bus.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        saveNow(e.getServer());
    }
}
