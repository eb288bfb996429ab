// Stand-in for the Paper API's org.bukkit.entity.Item: an item lying in the world.
package org.bukkit.entity;

public interface Item extends Entity {
}
