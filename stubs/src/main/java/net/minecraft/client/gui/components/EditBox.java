// Stand-in for Minecraft: a one-line text box; typed characters go in at the end while it is focused.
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
    private boolean editable = true;
    private boolean bordered = true;
    private Component hint;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private int textColour = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value.substring(0, length));
    }

    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public boolean isBordered() { return bordered; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setTextColor(int colour) { textColour = colour; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean canConsumeInput() { return isVisible() && isFocused() && editable; }
    /**
     * No cursor is kept, so this does nothing; text is always typed and erased at the end, where
     * Minecraft edits at the cursor.
     */
    public void moveCursorToEnd(boolean select) { }

    public void insertText(String text) {
        if (!editable) return;
        String next = value + text;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        setValue(next);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only backspace is handled; arrows, delete and clipboard keys, which Minecraft's box
        // takes, return false here.
        if (keyCode == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override public void onClick(double mouseX, double mouseY) { }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A solid fill replaces Minecraft's text-field sprite.
        if (bordered) graphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) graphics.drawString(font, hint, x, y, 0xFF808080, false);
        else graphics.drawString(font, font.plainSubstrByWidth(value, bordered ? width - 8 : width), x, y, textColour, true);
    }
}
