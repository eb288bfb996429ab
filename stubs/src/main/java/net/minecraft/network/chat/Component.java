// Stand-in for Minecraft's net.minecraft.network.chat.Component (plain text or a translation key, no styles).
package net.minecraft.network.chat;

public interface Component {

    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, false);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, true);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
