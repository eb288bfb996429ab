// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (a one-line text field).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder = text -> {};
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // Minecraft also passes the cut text to the responder here; this stub does not notify it.
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    /** Text the filter refuses is ignored; longer text is cut to the maximum length. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        gfx.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        boolean showHint = value.isEmpty() && hint != null;
        gfx.drawString(font, showHint ? hint.getString() : value, getX() + 4, getY() + (getHeight() - 8) / 2,
                showHint ? 0xFF808080 : 0xFFE0E0E0);
    }
}
