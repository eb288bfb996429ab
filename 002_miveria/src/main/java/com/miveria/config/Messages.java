package com.miveria.config;

import com.miveria.AuctionHousePlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Centralized message manager.
 * Loads messages from lang/<language>.yml based on config.yml "language" setting.
 * Messages may use MiniMessage, legacy codes or plain text, and are returned
 * either as Adventure Components or as strings with legacy § codes.
 */
public class Messages {

    /**
     * Static and null until load() runs; every get, comp, has and sound lookup before that throws
     * NullPointerException.
     */
    private static FileConfiguration messagesConfig;

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();

    /** Matches legacy ampersand codes: &0-9, &a-f, &k-o, &r, &x (case-insensitive) */
    private static final Pattern LEGACY_PATTERN = Pattern.compile("&[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    /** Matches any MiniMessage tag */
    private static final Pattern MINIMESSAGE_PATTERN = Pattern.compile("<[a-zA-Z_/!#][^>]*>");

    public static void load(AuctionHousePlugin plugin) {

        // Create lang directory
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        File defaultLang = new File(langFolder, "en_US.yml");

        // One-time migration: copy old messages.yml to lang/en_US.yml. It runs before the default
        // is saved, and only for an old file that holds messages, not the bundled empty one.
        File oldMessages = new File(plugin.getDataFolder(), "messages.yml");
        if (oldMessages.exists() && !defaultLang.exists()
                && !YamlConfiguration.loadConfiguration(oldMessages).getKeys(false).isEmpty()) {
            try {
                Files.copy(oldMessages.toPath(), defaultLang.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Migrated messages.yml to lang/en_US.yml");
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to migrate messages.yml to lang/en_US.yml: " + e.getMessage());
            }
        }

        // Save default en_US.yml if not present
        if (!defaultLang.exists()) {
            plugin.saveResource("lang/en_US.yml", false);
        }

        // Load the language selected in config.yml
        String language = plugin.getConfig().getString("language", "en_US");
        File langFile = new File(langFolder, language + ".yml");
        if (!langFile.exists()) {
            plugin.getLogger().warning("Language file " + language + ".yml not found, falling back to en_US");
            langFile = defaultLang;
        }

        YamlConfiguration langConfig = YamlConfiguration.loadConfiguration(langFile);

        // If a non-default language is selected, use en_US as fallback defaults
        if (!language.equals("en_US")) {
            YamlConfiguration fallback = YamlConfiguration.loadConfiguration(defaultLang);
            langConfig.setDefaults(fallback);
            // copyDefaults makes the en_US keys count as present, so the embedded-default merge
            // below sees them and a save writes them into this language's file.
            langConfig.options().copyDefaults(true);
        }

        // Merge embedded defaults so new message keys appear automatically
        InputStream jarDefault = plugin.getResource("lang/en_US.yml");
        if (jarDefault != null) {
            YamlConfiguration embeddedDefaults = YamlConfiguration
                    .loadConfiguration(new InputStreamReader(jarDefault, StandardCharsets.UTF_8));
            boolean added = false;
            // getKeys(true) includes section paths as well as leaf paths. A missing section is
            // therefore copied whole, and the file is rewritten only when at least one key was
            // added.
            for (String key : embeddedDefaults.getKeys(true)) {
                if (!langConfig.contains(key)) {
                    langConfig.set(key, embeddedDefaults.get(key));
                    added = true;
                }
            }
            if (added) {
                try {
                    langConfig.save(langFile);
                } catch (IOException ignored) {
                }
            }
        }

        messagesConfig = langConfig;
    }

    /**
     * Get a message without the prefix. Supports MiniMessage, legacy &-codes, or raw
     * text.
     */
    public static String get(String key) {
        // A missing key falls back to the key itself, so the text shown is the raw key name and
        // never null.
        String msg = messagesConfig.getString(key, key);
        return LEGACY_SECTION.serialize(parseToComponent(msg));
    }

    /**
     * Get a message with placeholder replacements.
     * Placeholders are passed as pairs: get("key", "{player}", "Steve", "{amount}",
     * "100")
     * Supports MiniMessage, legacy &-codes, or raw text.
     * Placeholder values are stripped of MiniMessage tags.
     */
    public static String get(String key, String... placeholders) {
        String msg = messagesConfig.getString(key, key);
        // Placeholders are read in pairs; an odd trailing token is ignored. They are applied in
        // order, so a value that contains a later token is replaced again.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            // Only the inserted values are stripped of MiniMessage tags; the template keeps its
            // own tags.
            msg = msg.replace(placeholders[i], stripMiniMessageTags(placeholders[i + 1]));
        }
        return LEGACY_SECTION.serialize(parseToComponent(msg));
    }

    /**
     * Get a message as an Adventure Component (for use with gui.item(), etc.).
     * Supports MiniMessage, legacy &-codes, or raw text.
     */
    public static Component comp(String key) {
        String msg = messagesConfig.getString(key, key);
        return parseToComponent(msg);
    }

    /**
     * Get a message as an Adventure Component with placeholders.
     * All placeholder values are stripped of MiniMessage tags to prevent tag injection
     * from usernames or item names.
     */
    public static Component comp(String key, String... placeholders) {
        String msg = messagesConfig.getString(key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            msg = msg.replace(placeholders[i], stripMiniMessageTags(placeholders[i + 1]));
        }
        return parseToComponent(msg);
    }

    /**
     * Get a message with the prefix prepended.
     */
    public static String prefixed(String key) {
        return get("prefix") + get(key);
    }

    /**
     * Get a message with the prefix prepended, with placeholder replacements.
     */
    public static String prefixed(String key, String... placeholders) {
        return get("prefix") + get(key, placeholders);
    }

    /**
     * Get a prefixed message as an Adventure Component (for use with
     * gui.item(), etc.).
     * Placeholder values are stripped of MiniMessage tags.
     */
    public static Component prefixedComp(String key, String... placeholders) {
        return comp("prefix").append(comp(key, placeholders));
    }

    /**
     * Send a prefixed message to a player and play the configured sound (if any).
     * Placeholders are stripped of MiniMessage tags.
     */
    public static void sendMessage(Player player, String key, String... placeholders) {
        player.sendMessage(prefixedComp(key, placeholders));
        playSound(player, key);
    }

    /**
     * Send a message without the prefix to a player and play the configured
     * sound (if any).
     * Placeholders are stripped of MiniMessage tags.
     */
    public static void sendRaw(Player player, String key, String... placeholders) {
        player.sendMessage(comp(key, placeholders));
        playSound(player, key);
    }

    private static void playSound(Player player, String key) {
        // The sound for message "x" is read from key "x-sound"; blank or NONE (any case) means no
        // sound.
        String soundKey = key + "-sound";
        String soundName = messagesConfig.getString(soundKey);
        if (soundName == null || soundName.isEmpty() || soundName.equalsIgnoreCase("NONE")) {
            return;
        }
        try {
            // Bukkit Sound constants are upper-case enum names, so the configured value is matched
            // regardless of its case.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {
            // Invalid sound name — silently skip
        }
    }

    /**
     * Check if a message key exists in the language file.
     */
    public static boolean has(String key) {
        return messagesConfig.contains(key);
    }

    private static final Pattern SECTION_SIGN_PATTERN = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");

    /**
     * Parse a message string into an Adventure Component.
     * Supports MiniMessage (<gray>, <green>, etc.), legacy ampersand (&a, &7,
     * etc.), legacy section codes and plain text. When MiniMessage tags are
     * present, legacy codes are stripped.
     */
    private static Component parseToComponent(String msg) {
        if (msg == null || msg.isEmpty()) {
            return Component.empty();
        }

        boolean hasMiniTags = MINIMESSAGE_PATTERN.matcher(msg).find();
        boolean hasLegacyAmpersand = LEGACY_PATTERN.matcher(msg).find();
        boolean hasSectionSign = msg.indexOf('§') >= 0;

        Component result;
        // The checks go MiniMessage first, then § codes, then & codes. A message that mixes
        // formats is read as MiniMessage with its legacy codes removed; for example "<red>&lHi"
        // becomes "<red>Hi" and the bold is lost.
        if (hasMiniTags) {
            // MiniMessage format — strip legacy codes first to prevent conflicts
            if (hasSectionSign) {
                msg = SECTION_SIGN_PATTERN.matcher(msg).replaceAll("");
            }
            if (hasLegacyAmpersand) {
                // The stripped code set matches LEGACY_PATTERN and also covers the upper-case
                // forms that its case-insensitive flag allows.
                msg = msg.replaceAll("&([0-9a-fk-orxA-FK-ORX])", "");
            }
            result = MINI.deserialize(msg);
        } else if (hasSectionSign) {
            // Legacy § codes
            result = LEGACY_SECTION.deserialize(msg);
        } else if (hasLegacyAmpersand) {
            // Legacy & codes
            result = LEGACY_AMPERSAND.deserialize(msg);
        } else {
            // Plain text
            result = Component.text(msg);
        }

        return result;
    }

    /**
     * Removes MiniMessage tags from a user-provided string so they don't
     * get interpreted as formatting.
     */
    private static String stripMiniMessageTags(String input) {
        if (input == null)
            return "";
        // Strips tags and does not escape them, so a name like "<red>Bob" is shown as "Bob".
        return MINI.stripTags(input);
    }
}
