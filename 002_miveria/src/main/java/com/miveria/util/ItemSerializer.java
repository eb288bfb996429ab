package com.miveria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Serializes and deserializes a Bukkit/Spigot/Paper {@link ItemStack} to a BASE64 string for database storage.
 *
 * <p>Uses {@link ItemStack#serializeAsBytes()} when available.
 * For backward compatibility, items serialized with Java's legacy
 * {@link BukkitObjectOutputStream} are also supported when deserializing.
 */
public final class ItemSerializer {

    /**
     * Java serialization streams begin with these two bytes, which marks data in the legacy
     * format.
     */
    private static final byte MAGIC_HI = (byte) 0xAC;
    private static final byte MAGIC_LO = (byte) 0xED;

    /**
     * Checked once by reflection so serialize does not probe for the method on every call.
     */
    private static final boolean HAS_PAPER_BYTES;

    static {
        boolean found;
        try {
            ItemStack.class.getMethod("serializeAsBytes");
            found = true;
        } catch (NoSuchMethodException e) {
            found = false;
        }
        HAS_PAPER_BYTES = found;
    }

    private ItemSerializer() {}

    /**
     * Serializes an ItemStack to a BASE64 string.
     * Uses Paper's serializeAsBytes() when available, otherwise falls back
     * to BukkitObjectOutputStream.
     */
    public static String serialize(ItemStack item) {
        try {
            byte[] bytes;
            if (HAS_PAPER_BYTES) {
                // Data written here can only be read back on servers that have deserializeBytes.
                bytes = item.serializeAsBytes();
            } else {
                bytes = serializeLegacy(item);
            }
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null on failure, so callers must handle a null before storing it.
            return null;
        }
    }

    /**
     * Deserializes a BASE64 string back to an ItemStack.
     * Detects the Java serialization magic header (0xACED) to use the correct
     * deserialization path for legacy items even when serializeAsBytes() is available.
     */
    public static ItemStack deserialize(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }

        try {
            byte[] bytes = Base64.getDecoder().decode(data);

            // If the data starts with the Java serialization magic header,
            // it was serialized with BukkitObjectOutputStream (legacy format)
            if (bytes.length >= 2 && bytes[0] == MAGIC_HI && bytes[1] == MAGIC_LO) {
                return deserializeLegacy(bytes, data.length());
            }

            if (HAS_PAPER_BYTES) {
                return ItemStack.deserializeBytes(bytes);
            } else {
                return deserializeLegacy(bytes, data.length());
            }
        } catch (Exception e) {
            // Logs only the length, not the data, and returns null instead of throwing.
            System.err.println("[AuctionHouse] Failed to deserialize item (data length=" + data.length() + "): "
                    + e.getClass().getSimpleName() + " - " + e.getMessage());
            return null;
        }
    }

    private static byte[] serializeLegacy(ItemStack item) throws Exception {
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             BukkitObjectOutputStream objectOut = new BukkitObjectOutputStream(byteOut))
        {
            objectOut.writeObject(item);
            // Flush before toByteArray so buffered object data is included in the returned bytes.
            objectOut.flush();
            return byteOut.toByteArray();
        }
    }

    private static ItemStack deserializeLegacy(byte[] bytes, int dataLength) {
        try (ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
             BukkitObjectInputStream objectIn = new BukkitObjectInputStream(byteIn))
        {
            Object obj = objectIn.readObject();
            if (!(obj instanceof ItemStack stack)) {
                System.err.println("[AuctionHouse] Legacy deserialized object is not an ItemStack: "
                        + (obj == null ? "null" : obj.getClass().getName())
                        + " (data length=" + dataLength + ")");
                return null;
            }
            return stack;
        } catch (Exception e) {
            System.err.println("[AuctionHouse] Failed to deserialize legacy item (data length=" + dataLength + "): "
                    + e.getClass().getSimpleName() + " - " + e.getMessage());
            return null;
        }
    }
}
