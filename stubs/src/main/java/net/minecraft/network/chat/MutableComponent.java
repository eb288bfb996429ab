// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public final class MutableComponent implements Component {

    private final String contents;
    private final boolean translatable;

    MutableComponent(String contents, boolean translatable) {
        this.contents = contents;
        this.translatable = translatable;
    }

    @Override
    public String getString() {
        return translatable ? Language.getInstance().getOrDefault(contents) : contents;
    }

    /**
     * Minecraft's toString gives a debug form of the contents; this one gives the resolved text.
     */
    @Override
    public String toString() {
        return getString();
    }
}
