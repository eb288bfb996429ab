// Stand-in for the Paper server's item byte form (serializeAsBytes): the stack's serialized map, written as
// tagged binary values. The first byte is never 0xAC, so it cannot be taken for Java serialization.
package standin.paper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;

public final class ItemBytes {

    private static final int FORMAT = 1;
    private static final int NULL = 0, STRING = 1, INT = 2, LONG = 3, DOUBLE = 4, BOOLEAN = 5, LIST = 6, MAP = 7, OBJECT = 8,
            FLOAT = 9, SHORT = 10, BYTE = 11;

    private ItemBytes() {}

    /**
     * These bytes differ from Paper's, which are the item's compressed NBT with its data version,
     * so neither form can be read by the other's reader.
     */
    public static byte[] write(ItemStack item) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(FORMAT);
            writeValue(out, item);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Paper's reader upgrades items saved by older game versions, but this one rebuilds the values
     * exactly as written, with no such step.
     */
    public static ItemStack read(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readByte() != FORMAT) throw new IllegalArgumentException("Not a serialized item");
            if (!(readValue(in) instanceof ItemStack item)) throw new IllegalArgumentException("Not a serialized item");
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Corrupt item data", e);
        }
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof String s) {
            out.writeByte(STRING);
            writeString(out, s);
        } else if (value instanceof Integer i) {
            out.writeByte(INT);
            out.writeInt(i);
        } else if (value instanceof Long l) {
            out.writeByte(LONG);
            out.writeLong(l);
        } else if (value instanceof Double d) {
            out.writeByte(DOUBLE);
            out.writeDouble(d);
        } else if (value instanceof Float f) {
            out.writeByte(FLOAT);
            out.writeFloat(f);
        } else if (value instanceof Short s) {
            out.writeByte(SHORT);
            out.writeShort(s);
        } else if (value instanceof Byte b) {
            out.writeByte(BYTE);
            out.writeByte(b);
        } else if (value instanceof Boolean b) {
            out.writeByte(BOOLEAN);
            out.writeBoolean(b);
        } else if (value instanceof List<?> list) {
            out.writeByte(LIST);
            out.writeInt(list.size());
            for (Object o : list) writeValue(out, o);
        } else if (value instanceof Map<?, ?> map) {
            out.writeByte(MAP);
            writeMap(out, map);
        } else if (value instanceof ConfigurationSerializable s) {
            out.writeByte(OBJECT);
            writeString(out, ConfigurationSerialization.getAlias(s.getClass()));
            writeMap(out, s.serialize());
        } else {
            throw new IllegalArgumentException("Cannot write " + value.getClass());
        }
    }

    private static void writeMap(DataOutputStream out, Map<?, ?> map) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<?, ?> e : map.entrySet()) {
            writeString(out, String.valueOf(e.getKey()));
            writeValue(out, e.getValue());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        return switch (tag) {
            case NULL -> null;
            case STRING -> readString(in);
            case INT -> in.readInt();
            case LONG -> in.readLong();
            case DOUBLE -> in.readDouble();
            case FLOAT -> in.readFloat();
            case SHORT -> in.readShort();
            case BYTE -> in.readByte();
            case BOOLEAN -> in.readBoolean();
            case LIST -> {
                int size = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(readValue(in));
                yield list;
            }
            case MAP -> readMap(in);
            case OBJECT -> {
                String alias = readString(in);
                Map<String, Object> map = readMap(in);
                map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, alias);
                yield ConfigurationSerialization.deserializeObject(map);
            }
            default -> throw new IOException("Unknown value tag " + tag);
        };
    }

    private static Map<String, Object> readMap(DataInputStream in) throws IOException {
        int size = in.readInt();
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) map.put(readString(in), readValue(in));
        return map;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
