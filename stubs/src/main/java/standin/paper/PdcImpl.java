// Stand-in for the Paper server's persistent data container of an item: primitive values by key, written in
// serialized items as SNBT-like strings ("5", "5L", "\"text\"").
package standin.paper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Stores each value by key in insertion order, and `toSerialized` and `fromSerialized` turn the
 * values into suffixed or quoted text and back.
 */
public final class PdcImpl implements PersistentDataContainer, PersistentDataAdapterContext {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        P primitive = type.toPrimitive(value, this);
        // Only number and string primitives are accepted. Paper's container also stores arrays and
        // nested containers, which this stub rejects with an IllegalArgumentException.
        if (!(primitive instanceof Number || primitive instanceof String)) {
            throw new IllegalArgumentException("Unsupported persistent data value: " + (primitive == null ? null : primitive.getClass()));
        }
        values.put(key, primitive);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), this);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    public PdcImpl copy() {
        PdcImpl copy = new PdcImpl();
        copy.values.putAll(values);
        return copy;
    }

    /** Key "namespace:key" to the value as SNBT-like text. */
    public Map<String, Object> toSerialized() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((k, v) -> result.put(k.toString(), v instanceof String s ? quote(s) : v + suffix(v)));
        return result;
    }

    public static PdcImpl fromSerialized(Map<?, ?> map) {
        PdcImpl pdc = new PdcImpl();
        map.forEach((k, v) -> {
            NamespacedKey key = NamespacedKey.fromString(k.toString());
            if (key != null && v != null) pdc.values.put(key, v instanceof String s ? parse(s) : v);
        });
        return pdc;
    }

    private static String suffix(Object v) {
        return v instanceof Byte ? "b" : v instanceof Short ? "s" : v instanceof Long ? "L" : v instanceof Float ? "f" : v instanceof Double ? "d" : "";
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Object parse(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        String body = s.substring(0, Math.max(0, s.length() - 1));
        try {
            return switch (s.isEmpty() ? ' ' : s.charAt(s.length() - 1)) {
                case 'b', 'B' -> Byte.parseByte(body);
                case 's', 'S' -> Short.parseShort(body);
                case 'l', 'L' -> Long.parseLong(body);
                case 'f', 'F' -> Float.parseFloat(body);
                case 'd', 'D' -> Double.parseDouble(body);
                default -> Integer.parseInt(s);
            };
        } catch (NumberFormatException e) {
            return s;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdcImpl other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
