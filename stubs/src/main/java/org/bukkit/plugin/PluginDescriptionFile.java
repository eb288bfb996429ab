// Stand-in for the Paper API's org.bukkit.plugin.PluginDescriptionFile: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();
    private final List<String> loadBefore = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name.replace(' ', '_');
        this.version = version;
        this.main = main;
    }

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (map == null) throw new InvalidDescriptionException("plugin.yml is empty");
        name = required(map, "name").replace(' ', '_');
        if (!name.matches("[A-Za-z0-9 _.-]+")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        version = required(map, "version");
        // Accepts any main class; Bukkit's PluginDescriptionFile also rejects a main inside the
        // org.bukkit namespace with an InvalidDescriptionException.
        main = required(map, "main");
        if (map.get("author") != null) authors.add(map.get("author").toString());
        addAll(authors, map.get("authors"));
        addAll(depend, map.get("depend"));
        addAll(softDepend, map.get("softdepend"));
        addAll(loadBefore, map.get("loadbefore"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> commands.put(k.toString(), v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            PermissionDefault fallback = map.get("default-permission") == null ? Permission.DEFAULT_PERMISSION
                    : PermissionDefault.getByName(map.get("default-permission").toString());
            perms.forEach((k, v) -> readPermission(k.toString(), v instanceof Map<?, ?> m ? m : Map.of(), fallback));
        }
    }

    private void readPermission(String node, Map<?, ?> data, PermissionDefault fallback) {
        // An unknown default spelling gives null here, which the Permission constructor turns into
        // OP; Bukkit throws IllegalArgumentException for it instead.
        PermissionDefault def = data.get("default") == null ? fallback : PermissionDefault.getByName(data.get("default").toString());
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (data.get("children") instanceof Map<?, ?> c) {
            c.forEach((k, v) -> {
                if (v instanceof Map<?, ?> nested) readPermission(k.toString(), nested, def);
                // A child value that is neither a Boolean nor a map also counts as granted here;
                // Bukkit throws IllegalArgumentException for it.
                children.put(k.toString(), !(v instanceof Boolean b) || b);
            });
        } else if (data.get("children") instanceof List<?> c) {
            c.forEach(k -> children.put(k.toString(), true));
        }
        Object desc = data.get("description");
        permissions.add(new Permission(node, desc == null ? null : desc.toString(), def, children));
    }

    private static String required(Map<String, Object> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    private static void addAll(List<String> to, Object value) {
        if (value instanceof List<?> list) list.forEach(v -> to.add(v.toString()));
        else if (value != null) to.add(value.toString());
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    /** Command name to its plugin.yml entry (description, usage, aliases, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
