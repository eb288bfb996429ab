// Stand-in for the Paper API's org.bukkit.configuration.serialization.ConfigurationSerialization: finds the class
// of a serialized map by its "==" alias and rebuilds the object.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

import standin.paper.MetaItem;

public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    static {
        registerClass(ItemStack.class);
        registerClass(MetaItem.class, MetaItem.ALIAS);
    }

    private ConfigurationSerialization() {}

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        registerClass(clazz, clazz.getName());
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        ALIASES.put(alias, clazz);
    }

    /** The alias a class is written with: its registered alias, else its name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        // This stub looks up registered aliases for the class and its superclasses. Bukkit's
        // getAlias instead reads the @DelegateDeserialization and @SerializableAs annotations and
        // falls back to the class name.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : ALIASES.entrySet()) {
                if (e.getValue() == c) return e.getKey();
            }
        }
        return clazz.getName();
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> clazz = ALIASES.get(alias);
        if (clazz != null) return clazz;
        try {
            return Class.forName(alias).asSubclass(ConfigurationSerializable.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /** Rebuilds the object the map's "==" names; throws IllegalArgumentException if that cannot be done. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if (clazz == null) throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        return deserializeObject(args, clazz);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        // A failing method or constructor throws IllegalArgumentException in this stub, whereas
        // Bukkit logs a severe message and returns null.
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method method = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(method.getModifiers()) && ConfigurationSerializable.class.isAssignableFrom(method.getReturnType())) {
                        return (ConfigurationSerializable) method.invoke(null, args);
                    }
                } catch (NoSuchMethodException ignored) {
                    // try the next way
                }
            }
            Constructor<? extends ConfigurationSerializable> constructor = clazz.getConstructor(Map.class);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Could not call deserialization of " + clazz.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e);
        }
    }
}
