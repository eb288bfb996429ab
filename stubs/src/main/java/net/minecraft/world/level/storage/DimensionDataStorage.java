// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: saved data is kept as
// <data folder>/<id>.json (through its codec) where Minecraft writes <id>.dat in NBT.
package net.minecraft.world.level.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).setPrettyPrinting().create();

    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> load(type));
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        Path file = dataFolder.resolve(type.id() + ".json");
        if (!Files.exists(file)) return type.constructor().get();
        try (Reader reader = Files.newBufferedReader(file)) {
            return type.codec().decode(GSON.fromJson(reader, Object.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every dirty entry. */
    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (!data.isDirty()) return;
            try {
                Files.createDirectories(dataFolder);
                // An IO error stops the loop and is thrown here; Minecraft logs it.
                Files.writeString(dataFolder.resolve(type.id() + ".json"), GSON.toJson(((SavedDataType<SavedData>) type).codec().encode(data)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
