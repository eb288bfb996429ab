// Stand-in for the Paper API's org.bukkit.configuration.ConfigurationSection (only the members the plugin, bStats
// and the stand-in use). Paths are dotted: "a.b" is key b of section a.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public interface ConfigurationSection {

    /** The keys of this section (with deep, also those of every subsection, as full paths from here). */
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    /** True if the path has a value here or in the defaults. */
    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    /** True if the path was set here (or, when defaults are copied, in the defaults too). */
    boolean isSet(String path);

    String getCurrentPath();

    String getName();

    Configuration getRoot();

    ConfigurationSection getParent();

    Object get(String path);

    Object get(String path, Object def);

    /** Null removes the path. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    /** The list's strings and plain values as strings; empty if the path holds no list. */
    List<String> getStringList(String path);

    ItemStack getItemStack(String path);

    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection getDefaultSection();

    void addDefault(String path, Object value);
}
