// Stand-in for the Paper API's org.bukkit.util.io.BukkitObjectOutputStream: Java serialization that also writes
// ConfigurationSerializable objects (an ItemStack and its meta), as their maps.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (!(obj instanceof Serializable) && obj instanceof ConfigurationSerializable serializable) return Wrapper.newWrapper(serializable);
        return super.replaceObject(obj);
    }
}
