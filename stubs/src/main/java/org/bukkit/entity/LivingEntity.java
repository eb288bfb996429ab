// Stand-in for the Paper API's org.bukkit.entity.LivingEntity (a type only).
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
