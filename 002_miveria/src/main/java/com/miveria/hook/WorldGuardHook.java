/*
 * Adds a WorldGuard state flag "auction-house-use" and tests it at a player's location to decide
 * whether the auction house may be used there. registerFlag must succeed before canUseAH will
 * consult WorldGuard. Until then, or on any failure, access is allowed.
 */
package com.miveria.hook;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * WorldGuard integration using a custom StateFlag "auction-house-use".
 * Regions can deny auction house access by setting this flag to DENY.
 */
public class WorldGuardHook {

    private static boolean flagRegistered = false;

    public static boolean registerFlag(Logger logger) {
        try {
            WorldGuardFlagRegistrar.register();
            flagRegistered = true;
            logger.info("WorldGuard integration: auction-house-use flag registered.");
            return true;
        } catch (NoClassDefFoundError | Exception e) {
            logger.info("WorldGuard not found or flag registration failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean canUseAH(Player player) {
        // Without a registered flag every player is allowed, which also covers servers without
        // WorldGuard.
        if (!flagRegistered) return true;
        try {
            return WorldGuardFlagRegistrar.testFlag(player);
        } catch (NoClassDefFoundError | Exception e) {
            return true;
        }
    }

    private static final class WorldGuardFlagRegistrar {
        private static StateFlag AH_USE_FLAG;

        static void register() {
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
            // The default of true means a location with no region setting the flag is treated as
            // allowed.
            StateFlag flag = new StateFlag("auction-house-use", true);
            registry.register(flag);
            AH_USE_FLAG = flag;
        }

        static boolean testFlag(Player player) {
            if (AH_USE_FLAG == null) return true;
            RegionQuery query = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
            // The query combines the regions at the player's adapted location with the wrapped
            // player and yields false only when the flag resolves to DENY there.
            return query.testState(
                BukkitAdapter.adapt(player.getLocation()),
                WorldGuardPlugin.inst().wrapPlayer(player),
                AH_USE_FLAG
            );
        }
    }
}
