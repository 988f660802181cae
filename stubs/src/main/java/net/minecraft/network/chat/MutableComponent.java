// Stand-in for Minecraft: a chat text that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    /**
     * Also accepts %d and treats it as %s; Minecraft's translatable contents accepts only %s and
     * %%.
     */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final Contents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(Contents contents) { this.contents = contents; }

    public Contents getContents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public String contentsString() { return contents.resolve(); }
    @Override public MutableComponent plainCopy() { return new MutableComponent(contents); }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    MutableComponent appendAll(List<Component> cs) { siblings.addAll(cs); return this; }
    /**
     * Replaces the style outright; Minecraft's withStyle(Style) merges the given style over the
     * current one.
     */
    public MutableComponent withStyle(Style s) { style = s; return this; }
    public MutableComponent withStyle(UnaryOperator<Style> f) { style = f.apply(style); return this; }
    public MutableComponent withStyle(ChatFormatting f) { style = style.applyFormat(f); return this; }
    public MutableComponent withStyle(ChatFormatting... fs) { style = style.applyFormats(fs); return this; }
    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }

    @Override public String toString() { return getString(); }
    /**
     * Compares only the resolved text, unlike Minecraft, which compares contents, siblings and
     * style.
     */
    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && m.getString().equals(getString()); }
    @Override public int hashCode() { return getString().hashCode(); }

    public interface Contents {
        String resolve();
    }

    public record Literal(String text) implements Contents {
        @Override public String resolve() { return text; }
    }

    public record Translatable(String key, String fallback, Object[] args) implements Contents {
        @Override public String resolve() {
            Language lang = Language.getInstance();
            String pattern = fallback == null ? lang.getOrDefault(key) : lang.getOrDefault(key, fallback);
            Matcher m = FORMAT.matcher(pattern);
            StringBuilder out = new StringBuilder();
            int next = 0;
            while (m.find()) {
                String arg;
                if ("%".equals(m.group(2))) arg = "%";
                else {
                    int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    // A missing argument becomes empty text; Minecraft instead shows the whole raw
                    // pattern when an argument index is out of range.
                    Object a = i < args.length ? args[i] : "";
                    arg = a instanceof Component c ? c.getString() : String.valueOf(a);
                }
                m.appendReplacement(out, Matcher.quoteReplacement(arg));
            }
            m.appendTail(out);
            return out.toString();
        }

        public String getKey() { return key; }
        public Object[] getArgs() { return args; }
    }
}
