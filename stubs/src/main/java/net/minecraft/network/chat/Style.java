// Stand-in for Minecraft: text style (colour, bold, italic).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false);
    private final Integer color;
    private final boolean bold;
    private final boolean italic;

    private Style(Integer color, boolean bold, boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    public Integer getColorValue() { return color; }
    public TextColor getColor() { return color == null ? null : TextColor.fromRgb(color); }
    public boolean isBold() { return bold; }
    public boolean isItalic() { return italic; }
    public Style withColor(int rgb) { return new Style(rgb, bold, italic); }
    public Style withColor(ChatFormatting f) { return f.isColor() ? withColor(f.getColor()) : this; }
    public Style withColor(TextColor c) { return c == null ? this : withColor(c.getValue()); }
    /**
     * A null argument gives false here, unlike Minecraft, where null leaves bold unset.
     */
    public Style withBold(Boolean b) { return new Style(color, b != null && b, italic); }
    public Style withItalic(Boolean i) { return new Style(color, bold, i != null && i); }
    public Style applyFormat(ChatFormatting f) {
        if (f.isColor()) return withColor(f);
        if (f == ChatFormatting.BOLD) return withBold(true);
        if (f == ChatFormatting.ITALIC) return withItalic(true);
        return f == ChatFormatting.RESET ? EMPTY : this;
    }
    public Style applyFormats(ChatFormatting... fs) {
        Style s = this;
        for (ChatFormatting f : fs) s = s.applyFormat(f);
        return s;
    }
}
