// Stand-in for the Paper API's org.bukkit.entity.Player (only the members the plugin calls).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    void setTotalExperience(int exp);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
