package com.miveria.listener;

import com.miveria.economy.ExperienceEconomyProvider;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Pays out the XP that was deposited while a player was offline, when they join.
 */
public class ExperienceEconomyListener implements Listener {

    private final ExperienceEconomyProvider provider;

    public ExperienceEconomyListener(ExperienceEconomyProvider provider) {
        this.provider = provider;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Paid out on join; deposits wait until the player is online.
        provider.processPendingDeposits(event.getPlayer());
    }
}
