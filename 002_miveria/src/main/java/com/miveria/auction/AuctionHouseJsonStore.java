package com.miveria.auction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.miveria.AuctionHouse;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Reads and writes the listings as one JSON array in the world folder, so they live and move with the world.
 */
final class AuctionHouseJsonStore {
    private static final String FILE_NAME = "auctionhouse_listings.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private AuctionHouseJsonStore() {}

    private static Path file(MinecraftServer server) {
        // LevelResource.ROOT is the world's own folder, so each world keeps its own listings file.
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    }

    /**
     * Never null: a missing or unreadable file gives an empty list, and entries without an id are skipped.
     */
    static List<Listing> load(MinecraftServer server) {
        List<Listing> out = new ArrayList<>();
        Path file = file(server);
        if (!Files.exists(file)) return out;
        try (Reader reader = Files.newBufferedReader(file)) {
            // Gson returns null for an empty file instead of throwing, hence the null check below.
            Listing[] read = GSON.fromJson(reader, Listing[].class);
            if (read != null) {
                // out is filled only after the whole array has parsed, so a parse error leaves it
                // empty rather than partial.
                for (Listing l : read) if (l != null && l.id() != null) out.add(l);
            }
        } catch (IOException | JsonParseException e) {
            AuctionHouse.LOGGER.error("[AuctionHouse] Could not read {}", file, e);
        }
        return out;
    }

    /** Rewrites the whole file with the given listings. */
    static void save(MinecraftServer server, List<Listing> listings) {
        Path file = file(server);
        try {
            // Creates the world folder if it is absent, so opening the writer does not fail on a
            // missing parent.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(listings, writer);
            }
        } catch (IOException e) {
            // The caller is not told of a failed write; only the log shows it.
            AuctionHouse.LOGGER.error("[AuctionHouse] Could not write {}", file, e);
        }
    }
}
