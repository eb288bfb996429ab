package com.miveria.gui;

import com.miveria.config.Messages;

import org.bukkit.Material;

/**
 * Enum representing the admin dashboard tabs.
 * Tabs occupy slots 46-52 of the bottom row, 7 per page, with arrows for pagination.
 */
public enum AdminTab {

    GENERAL  ("general",    Material.GOLD_INGOT,           "dashboard-tab-general-name",   "dashboard-tab-general-desc"),
    MODULES  ("modules",    Material.REDSTONE,             "dashboard-tab-modules-name",   "dashboard-tab-modules-desc"),
    BUY_ORDERS("buy-orders",Material.EMERALD,              "dashboard-tab-buyorders-name", "dashboard-tab-buyorders-desc"),
    SOUNDS   ("sounds",     Material.NOTE_BLOCK,           "dashboard-tab-sounds-name",    "dashboard-tab-sounds-desc"),
    SECURITY ("security",   Material.SHIELD,               "dashboard-tab-security-name",  "dashboard-tab-security-desc"),
    BLACKLIST("blacklist",  Material.BARRIER,              "dashboard-tab-blacklist-name", "dashboard-tab-blacklist-desc"),
    ACTIONS  ("actions",    Material.COMMAND_BLOCK,        "dashboard-tab-actions-name",   "dashboard-tab-actions-desc");

    /** Number of tabs shown per page. */
    public static final int TABS_PER_PAGE = 7;
    /** First slot in the tab bar. */
    public static final int FIRST_TAB_SLOT = 46;
    /** Slot of the previous-page arrow (bottom row). */
    public static final int LEFT_ARROW_SLOT = 45;
    /** Slot of the next-page arrow (bottom row). */
    public static final int RIGHT_ARROW_SLOT = 53;

    private final String   configKey;
    private final Material icon;
    private final String   nameKey;
    private final String   descKey;

    AdminTab(String configKey, Material icon, String nameKey, String descKey) {
        this.configKey = configKey;
        this.icon      = icon;
        this.nameKey   = nameKey;
        this.descKey   = descKey;
    }

    public String   getConfigKey() { return configKey; }
    public Material getIcon()      { return icon; }
    public String   getName()      { return Messages.get(nameKey); }
    public String   getDesc()      { return Messages.get(descKey); }

    /** Total number of tab pages. */
    public static int totalPages() {
        // Rounds up, so a partly filled last page still counts; with 7 tabs and 7 per page this
        // gives 1.
        return (int) Math.ceil((double) values().length / TABS_PER_PAGE);
    }

    /**
     * Returns the tab at the given inventory slot for the given page, or null if not a tab slot.
     */
    public static AdminTab fromSlot(int slot, int page) {
        // Only slots 46 to 52 are tab slots; the arrows at 45 and 53 return null here.
        if (slot < FIRST_TAB_SLOT || slot > FIRST_TAB_SLOT + TABS_PER_PAGE - 1) return null;
        // Example: page 1, slot 48 gives index 7 + 2 = 9, which is past the 7 tabs and so yields
        // null.
        int idx = page * TABS_PER_PAGE + (slot - FIRST_TAB_SLOT);
        AdminTab[] tabs = values();
        return idx < tabs.length ? tabs[idx] : null;
    }

    /** Returns the page that contains the given tab. */
    public static int pageFor(AdminTab tab) {
        // Inverse of fromSlot's paging: ordinal 8 would fall on page 1.
        return tab.ordinal() / TABS_PER_PAGE;
    }

    /**
     * Exact, case-sensitive match on the config key; returns null when nothing matches.
     */
    public static AdminTab fromKey(String key) {
        for (AdminTab t : values()) {
            if (t.configKey.equals(key)) return t;
        }
        return null;
    }
}
