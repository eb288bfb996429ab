// Stand-in for the Paper API's org.bukkit.permissions.Permission: a node declared in plugin.yml.
package org.bukkit.permissions;

import java.util.Map;

public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        // description is dropped here; Bukkit keeps it for getDescription.
        this.name = name;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        this.children = Map.copyOf(children);
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Child nodes granted (true) or denied (false) with this one. */
    public Map<String, Boolean> getChildren() {
        return children;
    }
}
