// Stand-in for the Paper API's org.bukkit.util.io.BukkitObjectInputStream: reads what BukkitObjectOutputStream wrote.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper<?> wrapper) {
            try {
                // The map's own values were resolved first, so nested objects (the meta) are already rebuilt.
                return ConfigurationSerialization.deserializeObject(wrapper.map);
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException is wrapped and a null result passes on; Bukkit
                // wraps any Throwable and rejects null.
                throw (IOException) new IOException("Failed to deserialize object").initCause(e);
            }
        }
        return super.resolveObject(obj);
    }
}
