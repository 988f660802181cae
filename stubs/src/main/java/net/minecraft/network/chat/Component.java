// Stand-in for Minecraft: a piece of chat text; getString() resolves translation keys through the lang files.
package net.minecraft.network.chat;

import java.util.List;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    Style getStyle();

    List<Component> getSiblings();

    /** The text of this part alone, resolved. */
    String contentsString();

    @Override default String getString() {
        StringBuilder sb = new StringBuilder(contentsString());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() { return plainCopy().setStyle(getStyle()).appendAll(getSiblings()); }

    MutableComponent plainCopy();

    /**
     * Puts this component's own style on the whole flattened text, so siblings' styles are
     * dropped; Minecraft builds the sequence from each styled part.
     */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() { return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent empty() { return new MutableComponent(new MutableComponent.Literal("")); }

    static MutableComponent literal(String text) { return new MutableComponent(new MutableComponent.Literal(text)); }

    static MutableComponent translatable(String key) { return new MutableComponent(new MutableComponent.Translatable(key, null, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new MutableComponent.Translatable(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(new MutableComponent.Translatable(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new MutableComponent.Translatable(key, fallback, args));
    }

    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
}
