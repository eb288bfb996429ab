// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (string entries only).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {

    /**
     * Keeps insertion order, while Minecraft's compound tag stores entries in an unordered hash
     * map.
     */
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void putString(String key, String value) {
        entries.put(key, value);
    }

    public Optional<String> getString(String key) {
        return Optional.ofNullable(entries.get(key));
    }

    public Set<String> keySet() {
        return entries.keySet();
    }
}
