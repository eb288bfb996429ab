// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfiguration, on SnakeYAML. Maps with a "=="
// key are read back as the ConfigurationSerializable they were written from (an ItemStack, for example).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The indent is fixed at 2 here. Bukkit takes the indent and width from options().indent()
        // and options().width(), and the indent there defaults to 2.
        dumper.setIndent(2);
        dumper.setWidth(Integer.MAX_VALUE);
        dumper.setAllowUnicode(true);
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        yaml = new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            out.append('\n');
        }
        Map<String, Object> values = plain(this);
        if (!values.isEmpty()) out.append(yaml.dump(values));
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        // Comments in the text, the header among them, are dropped in this stub. Bukkit reads the
        // file's leading comment block back into the header option.
        Object input;
        try {
            input = yaml.load(contents);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (input != null) {
            try {
                toSection((Map<?, ?>) input, this);
            } catch (IllegalArgumentException e) {
                throw new InvalidConfigurationException(e);
            }
        }
    }

    private static void toSection(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = resolve(entry.getValue());
            if (value instanceof Map<?, ?> m) toSection(m, section.createSection(key));
            else section.set(key, value);
        }
    }

    /** Turns "=="-maps (innermost first) into their objects; other maps and lists keep their shape. */
    private static Object resolve(Object value) {
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> result = new LinkedHashMap<>();
            m.forEach((k, v) -> result.put(String.valueOf(k), resolve(v)));
            return result.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY) ? ConfigurationSerialization.deserializeObject(result) : result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(v -> result.add(resolve(v)));
            return result;
        }
        return value;
    }

    /** Sections become maps, serializable objects "=="-maps; the tree SnakeYAML writes. */
    @SuppressWarnings("unchecked")
    private static <T> T plain(Object value) {
        if (value instanceof ConfigurationSection section) return (T) plainMap(section.getValues(false));
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(serializable.getClass()));
            result.putAll(plainMap(serializable.serialize()));
            return (T) result;
        }
        if (value instanceof Map<?, ?> m) return (T) plainMap(m);
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(v -> result.add(plain(v)));
            return (T) result;
        }
        if (value instanceof Enum<?> e) return (T) e.name();
        return (T) value;
    }

    private static Map<String, Object> plainMap(Map<?, ?> m) {
        Map<String, Object> result = new LinkedHashMap<>();
        m.forEach((k, v) -> result.put(String.valueOf(k), plain(v)));
        return result;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    /** Reads a file; a missing or broken file gives an empty configuration (and a log line). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A file that is not there yet reads as empty.
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
