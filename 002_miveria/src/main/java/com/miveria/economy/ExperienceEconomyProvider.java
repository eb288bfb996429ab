package com.miveria.economy;

import com.miveria.config.Messages;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Economy provider that uses Minecraft Experience Points as currency,
 * using vanilla XP math.
 *
 * Note: balance checks and withdrawals only work while players are online
 * since they require the player's XP bar. Deposits to offline players are
 * queued and applied when they join.
 */
public class ExperienceEconomyProvider implements EconomyProvider {

    private final JavaPlugin plugin;
    private final Map<UUID, Integer> pendingDeposits = new ConcurrentHashMap<>();

    public ExperienceEconomyProvider(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "Experience (XP)";
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        if (!player.isOnline()) return false;
        Player online = player.getPlayer();
        if (online == null) return false;
        // The amount is truncated, so 10.9 needs only 10 XP.
        return getTotalExperience(online) >= (int) amount;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (!player.isOnline()) return false;
        Player online = player.getPlayer();
        if (online == null) return false;

        int xpAmount = (int) amount;
        int current = getTotalExperience(online);
        if (current < xpAmount) return false;

        setTotalExperience(online, current - xpAmount);
        return true;
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        int xpAmount = (int) amount;
        // Zero, negative and fractional amounts below 1 are reported as successful deposits
        // without changing anything.
        if (xpAmount <= 0) return true;

        if (player.isOnline()) {
            Player online = player.getPlayer();
            if (online != null) {
                int current = getTotalExperience(online);
                setTotalExperience(online, current + xpAmount);
                return true;
            }
        }

        // Player offline — queue the deposit for when they reconnect
        pendingDeposits.merge(player.getUniqueId(), xpAmount, Integer::sum);
        return true;
    }

    @Override
    public String format(double amount) {
        return ((int) amount) + " XP";
    }

    /**
     * Process any pending XP deposits for a player who just joined.
     */
    public void processPendingDeposits(Player player) {
        // Removed first, so a deposit queued while this runs goes into a fresh entry instead of
        // being lost.
        Integer pending = pendingDeposits.remove(player.getUniqueId());
        if (pending != null && pending > 0) {
            int current = getTotalExperience(player);
            setTotalExperience(player, current + pending);
            Messages.sendRaw(player, "xp-offline-received", "{amount}", String.valueOf(pending));
        }
    }

    /**
     * Get all pending XP deposits (for persistence).
     */
    public Map<UUID, Integer> getPendingDeposits() {
        // Returns the live concurrent map, so a caller's changes affect the queue.
        return pendingDeposits;
    }

    /**
     * Load pending deposits from a saved state.
     */
    public void loadPendingDeposits(Map<UUID, Integer> deposits) {
        pendingDeposits.putAll(deposits);
    }

    // ── XP Math (vanilla Minecraft formulas) ──

    /**
     * Calculate total experience points a player has.
     */
    public static int getTotalExperience(Player player) {
        int level = player.getLevel();
        int xp = getXpForLevel(level);
        // Level 5 with the bar half full: 25+30=55, plus round(0.5*17)=9, giving 64.
        xp += Math.round(player.getExp() * getXpToNextLevel(level));
        return xp;
    }

    /**
     * Set a player's total experience points.
     */
    public static void setTotalExperience(Player player, int totalXp) {
        // Resetting first makes sure the bar and the level both come only from totalXp.
        player.setExp(0);
        player.setLevel(0);
        player.setTotalExperience(0);

        if (totalXp <= 0) return;

        // Find the correct level for this XP total
        int level = getLevelForXp(totalXp);
        int remaining = totalXp - getXpForLevel(level);
        int toNext = getXpToNextLevel(level);

        player.setLevel(level);
        // toNext cannot be zero on the level path, but the guard keeps a division by zero from
        // producing NaN.
        player.setExp(toNext > 0 ? (float) remaining / toNext : 0);
        player.setTotalExperience(totalXp);
    }

    /**
     * Total XP required to reach a given level (vanilla formula).
     */
    private static int getXpForLevel(int level) {
        if (level <= 16) return level * level + 6 * level;
        // The cast truncates, but at each of these levels the result is a whole number; level 20
        // gives 1000-810+360=550.
        if (level <= 31) return (int) (2.5 * level * level - 40.5 * level + 360);
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    /**
     * XP required to go from the given level to the next level.
     */
    private static int getXpToNextLevel(int level) {
        if (level <= 15) return 2 * level + 7;
        if (level <= 30) return 5 * level - 38;
        return 9 * level - 158;
    }

    /**
     * Find the level corresponding to a total XP amount.
     */
    private static int getLevelForXp(int totalXp) {
        // Binary search for the level
        int low = 0, high = 21863;
        while (low < high) {
            // Rounding mid upward keeps low=mid from looping forever when high equals low+1.
            int mid = (low + high + 1) >>> 1;
            if (getXpForLevel(mid) <= totalXp) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }
}
