// Stand-in for the Paper API's org.bukkit.persistence.PersistentDataHolder.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
