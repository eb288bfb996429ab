package com.miveria.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

/**
 * Central security helpers for GUIs and user inputs in the plugin.
 * Provides rate-limiting, admin context checks, numeric clamping,
 * and title verification anti-spoofing.
 */
public final class GuiSecurity {

    /**
     * Private constructor blocks instantiation of this static helper.
     */
    private GuiSecurity() {
        // Utility class — no instances
    }

    // Rate limiter state
    private static final Map<UUID, Long> clickCooldowns = new ConcurrentHashMap<>();
    /**
     * Clicks closer together than this many milliseconds count as rate-limited.
     */
    private static final long CLICK_COOLDOWN_MS = 200L; // 200ms cooldown per click

    /**
     * Checks if the player's click action is rate-limited.
     * Returns true if the click should be ignored.
     */
    public static boolean isRateLimited(UUID playerId) {
        long now = System.currentTimeMillis();
        // put records every click, including blocked ones, so rapid clicking keeps the player
        // limited until a 200 ms gap appears. Example: clicks at 0, 150 and 300 are allowed,
        // blocked, and blocked again.
        Long last = clickCooldowns.put(playerId, now);
        // A player's first click, with no earlier entry, is never limited.
        return last != null && (now - last) < CLICK_COOLDOWN_MS;
    }

    /**
     * Performs a standard Admin GUI verification.
     * Verifies 'auction.admin' permission and contextual inventory title.
     * If title or permission fails, logs a warning to console including player name.
     *
     * @param player        Player interacting
     * @param inv           Inventory view
     * @param expectedTitle Contextual inventory title
     * @param logger        Server logger
     * @return true if verified, false if tampered or lacking permission
     */
    public static boolean verifyAdminContext(Player player, InventoryView inv, String expectedTitle, Logger logger) {
        // Permission is checked before the title, so a player without permission is logged for
        // that reason alone.
        if (!player.hasPermission("auction.admin")) {
            logger.warning("[Suspicious Activity] Player " + player.getName() + " tried to interact with admin GUI without permission.");
            return false;
        }
        // A null expectedTitle throws here rather than failing the match.
        if (!inv.getTitle().equals(expectedTitle)) {
            logger.warning("[Suspicious Activity] Player " + player.getName() + " interacted with inventory titled '"
                    + inv.getTitle() + "' but expected '" + expectedTitle + "'.");
            return false;
        }
        return true;
    }

    /**
     * Clamps a numeric value within min-max limits.
     * If clamping occurs, logs an alert to console.
     *
     * @param val         Value parsed from user chat/action
     * @param min         Minimum allowed limit
     * @param max         Maximum allowed limit
     * @param settingName Name of the configured setting (for logs)
     * @param player      Player submitting value
     * @param logger      Server logger
     * @return Clamped valid value
     */
    public static double clampAndLog(double val, double min, double max, String settingName, Player player, Logger logger) {
        // Values below min, and NaN, are checked first; if min exceeds max, every value returns min.
        if (val < min || Double.isNaN(val)) {
            logger.warning("[Suspicious Activity] " + settingName + " attempted value " + val + " (below min "
                    + min + ") by " + player.getName() + ". Clamped to " + min + ".");
            return min;
        }
        if (val > max) {
            logger.warning("[Suspicious Activity] " + settingName + " attempted value " + val + " (above max "
                    + max + ") by " + player.getName() + ". Clamped to " + max + ".");
            return max;
        }
        return val;
    }

    /**
     * Clamps an integer value within min-max limits.
     * If clamping occurs, logs an alert to console.
     *
     * @param val         Value parsed from user chat/action
     * @param min         Minimum allowed limit
     * @param max         Maximum allowed limit
     * @param settingName Name of the configured setting (for logs)
     * @param player      Player submitting value
     * @param logger      Server logger
     * @return Clamped valid value
     */
    public static int clampAndLog(int val, int min, int max, String settingName, Player player, Logger logger) {
        // If min exceeds max, every value below min returns min and every other value returns max.
        if (val < min) {
            logger.warning("[Suspicious Activity] " + settingName + " attempted value " + val + " (below min "
                    + min + ") by " + player.getName() + ". Clamped to " + min + ".");
            return min;
        }
        if (val > max) {
            logger.warning("[Suspicious Activity] " + settingName + " attempted value " + val + " (above max "
                    + max + ") by " + player.getName() + ". Clamped to " + max + ".");
            return max;
        }
        return val;
    }

    /**
     * Verifies standard inventory context. Checks for title spoofing.
     *
     * @param player        Player interacting
     * @param inv           Inventory view (player.getOpenInventory())
     * @param expectedTitle Contextual inventory title to verify
     * @param logger        Server logger
     * @return true if title matches, false if tampered
     */
    public static boolean verifyContext(Player player, InventoryView inv, String expectedTitle, Logger logger) {
        if (!inv.getTitle().equals(expectedTitle)) {
            logger.warning("[Suspicious Activity] Player " + player.getName() + " interacted with inventory titled '"
                    + inv.getTitle() + "' but expected '" + expectedTitle + "'.");
            return false;
        }
        return true;
    }

    /**
     * Verifies standard inventory context AND specific permission when required.
     * Checks for title spoofing and, if {@code requiredPermission} is non-null,
     * also verifies the player holds that permission.
     *
     * @param player        Player interacting
     * @param inv           Inventory view (player.getOpenInventory())
     * @param expectedTitle Contextual inventory title to verify
     * @param requiredPermission Required permission, or null to skip check
     * @param logger        Server logger
     * @return true if title matches and permission (if any) passes, false otherwise
     */
    public static boolean verifyContext(Player player, InventoryView inv, String expectedTitle,
                                        String requiredPermission, Logger logger) {
        // With a null permission only the title is checked.
        if (requiredPermission != null && !player.hasPermission(requiredPermission)) {
            logger.warning("[Suspicious Activity] Player " + player.getName() + " tried to interact with GUI '"
                    + expectedTitle + "' without permission '" + requiredPermission + "'.");
            return false;
        }
        return verifyContext(player, inv, expectedTitle, logger);
    }

    /**
     * Clears rate-limiting state for a player.
     */
    public static void clearCooldown(UUID playerId) {
        // Should be called when a player leaves, or the cooldown map keeps one entry per player
        // ever seen.
        clickCooldowns.remove(playerId);
    }

    // ── Config setting min/max ranges ─────────────────────────────

    public static final double TAX_MIN = 0;
    public static final double TAX_MAX = 100;
    public static final double FEE_MIN = 0;
    public static final double FEE_MAX = 1_000_000;
    public static final int LISTINGS_MIN = 1;
    public static final int LISTINGS_MAX = 10_000;
    /**
     * Expiry limits are in seconds: 3600 is one hour and 604800 is seven days.
     */
    public static final long EXPIRY_MIN = 3600;
    public static final long EXPIRY_MAX = 604800;
    public static final double MIN_PRICE_MIN = 0.01;
    public static final double MIN_PRICE_MAX = 1_000_000;
    public static final double MAX_PRICE_MIN = 1;
    public static final double MAX_PRICE_MAX = 10_000_000;
    public static final int COOLDOWN_MIN = 0;
    public static final int COOLDOWN_MAX = 300;
    public static final int BUY_ORDER_MAX_MIN = 0;
    public static final int BUY_ORDER_MAX_MAX = 100;
    public static final long BUY_ORDER_EXPIRY_MIN = 3600;
    public static final long BUY_ORDER_EXPIRY_MAX = 604800;
    public static final double BUY_ORDER_FEE_MIN = 0;
    public static final double BUY_ORDER_FEE_MAX = 1_000_000;
    public static final double BUY_ORDER_FEE_PCT_MIN = 0;
    public static final double BUY_ORDER_FEE_PCT_MAX = 100;
    public static final double DEVIATION_MIN = 1;
    public static final double DEVIATION_MAX = 500;
    public static final int SAMPLE_SIZE_MIN = 1;
    public static final int SAMPLE_SIZE_MAX = 1000;
    public static final int BULK_QTY_MIN = 64;
    public static final int BULK_QTY_MAX = 10000;
}
