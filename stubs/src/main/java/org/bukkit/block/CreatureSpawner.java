// Stand-in for the Paper API's org.bukkit.block.CreatureSpawner.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends BlockState {

    /** Null for a spawner with no mob set. */
    EntityType getSpawnedType();
}
