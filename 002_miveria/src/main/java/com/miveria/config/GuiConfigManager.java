package com.miveria.config;

import com.miveria.AuctionHousePlugin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages all GUI layout configurations. Each GUI screen has a
 * corresponding YML file in the plugins/AuctionHouse/guis/ directory.
 * 
 * On first run, default GUI configs are saved from the JAR. On each
 * load, every config is built together with its embedded default from
 * the JAR.
 */
public class GuiConfigManager {

    /** All known GUI names; each maps to guis/<name>.yml */
    private static final String[] GUI_NAMES = {
            "main-menu",
            "sell-wizard",
            "sell-confirmation",
            "buy-confirmation",
            "fill-confirmation",
            "mailbox",
            "my-listings",
            "filter-menu",
            "category-browser",
            "quantity-selector",
            "price-history",
            "buy-order-hub",
            "buy-order-inbox",
            "buy-order-browse",
            "market-demands",
            "market-demand-detail",
            "admin-dashboard",
            "admin-moderation",
            "container-preview",
            "seller-info"
    };

    private final AuctionHousePlugin plugin;
    private final Map<String, GuiConfig> configs = new LinkedHashMap<>();
    private final Logger logger;

    public GuiConfigManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /**
     * Initialize the GUI config manager. Saves default configs from JAR
     * if they don't exist, then loads all configs.
     */
    public void init() {
        // Create the guis directory
        File guisFolder = new File(plugin.getDataFolder(), "guis");
        if (!guisFolder.exists()) {
            guisFolder.mkdirs();
        }

        // Save default configs from JAR if they don't exist
        for (String name : GUI_NAMES) {
            String resourcePath = "guis/" + name + ".yml";
            File target = new File(plugin.getDataFolder(), resourcePath);
            if (!target.exists()) {
                try {
                    plugin.saveResource(resourcePath, false);
                } catch (IllegalArgumentException e) {
                    // Resource not found in JAR — config will be fully user-created
                    logger.fine("No default GUI config for " + name + " in jar, using defaults.");
                }
            }
        }

        // One-time migration of the old 27-slot sell-confirmation layout
        // (confirm slot 11, cancel slot 15) to the 9-slot layout. Only the
        // size and the two slot lines are rewritten, and any error leaves
        // the file untouched.
        migrateSellConfirmationLayout();

        loadAll();
    }

    /**
     * If guis/sell-confirmation.yml still has the old layout values
     * (size 27, confirm slot 11, cancel slot 15), rewrite only
     * size/confirm-slot/cancel-slot to size 9, confirm 0, cancel 8.
     * If any of the three values differs, the migration is skipped.
     */
    private void migrateSellConfirmationLayout() {
        File file = new File(plugin.getDataFolder(), "guis/sell-confirmation.yml");
        if (!file.exists()) return;
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // All three values must match the old layout
            boolean isOldShippedLayout = yaml.getInt("size", -1) == 27
                    && yaml.getInt("items.confirm.slot", -1) == 11
                    && yaml.getInt("items.cancel.slot", -1) == 15;
            if (!isOldShippedLayout) return;

            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // The rewrite is textual so that comments and key order survive; a YAML round trip
            // through save() would drop them. Each replaceFirst anchors on a two- or four-space
            // indent, so a file indented differently fails the check below and is left as it is.
            String migrated = text
                    .replaceFirst("(?m)^size:[ \\t]*27[ \\t]*$", "size: 9")
                    .replaceFirst("(?ms)(^  confirm:.*?^    slot:[ \\t]*)11", "$10")
                    .replaceFirst("(?ms)(^  cancel:.*?^    slot:[ \\t]*)15", "$18");

            // Verify before writing: the edited output must parse with the
            // exact new values.
            YamlConfiguration check = new YamlConfiguration();
            // A parse failure here throws and is caught below, so the file on disk is only written
            // after the re-parsed text shows size 9, confirm 0 and cancel 8.
            check.loadFromString(migrated);
            if (check.getInt("size") != 9
                    || check.getInt("items.confirm.slot") != 0
                    || check.getInt("items.cancel.slot") != 8) {
                logger.warning("Could not migrate guis/sell-confirmation.yml to the 9-slot layout — leaving it as-is. Adjust size/slots by hand if the confirmation screen looks wrong.");
                return;
            }

            Files.writeString(file.toPath(), migrated, StandardCharsets.UTF_8);
            logger.info("Migrated guis/sell-confirmation.yml to the 9-slot layout the GUI actually used before this version (size 9, confirm 0, cancel 8).");
        } catch (Exception e) {
            logger.warning("Failed to migrate guis/sell-confirmation.yml: " + e.getMessage());
        }
    }

    /**
     * Load all GUI configs, passing along the embedded defaults.
     */
    private void loadAll() {
        configs.clear();
        for (String name : GUI_NAMES) {
            // getResource returns null when the JAR has no default for this name; GuiConfig then
            // receives null, the same as for names get() does not know.
            InputStream defaultStream = plugin.getResource("guis/" + name + ".yml");
            configs.put(name, new GuiConfig(name, plugin.getDataFolder(), defaultStream, logger));
        }
        logger.info("Loaded " + configs.size() + " GUI configurations.");
    }

    /**
     * Reload all GUI configs.
     */
    public void reloadAll() {
        // Only reloads existing entries and keeps every object, so references callers already hold
        // see the new values; names added through get() are reloaded as well.
        for (GuiConfig gc : configs.values()) {
            gc.reload();
        }
        logger.info("Reloaded " + configs.size() + " GUI configurations.");
    }

    /**
     * Get a GUI config by name. Returns an empty config if the name is unknown.
     */
    public GuiConfig get(String name) {
        GuiConfig gc = configs.get(name);
        if (gc == null) {
            logger.warning("GUI config '" + name + "' not found. Using empty defaults.");
            // Cached, so the warning is logged once per unknown name and not on every lookup.
            gc = new GuiConfig(name, plugin.getDataFolder(), null, logger);
            configs.put(name, gc);
        }
        return gc;
    }

    /**
     * Get all registered GUI names.
     */
    public String[] getGuiNames() {
        // Returns a copy so callers cannot change the shared name list.
        return GUI_NAMES.clone();
    }
}
