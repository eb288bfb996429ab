// Stand-in for the Paper API's org.bukkit.Keyed.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
