// Stand-in for Minecraft's net.minecraft.locale.Language (translation lookup; empty until one is injected).
package net.minecraft.locale;

import java.util.Map;

public class Language {

    /**
     * Minecraft starts from its bundled English table, but this default holds no entries, so every
     * key reads back as itself.
     */
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> translations;

    public Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
