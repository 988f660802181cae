package uk.co.quaronix.aerowarptics.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

/**
 * Translated text in the style of Create's {@code Lang}. Keys are given without the mod namespace:
 * {@code translate("gui.berth.placed")} reads under {@code aerowarptics.gui.berth.placed}. Arguments
 * are handed to the translation as they are, so components stay components and numbers stay numbers.
 * The formatters give short plain text, pinned to {@link Locale#ROOT}.
 */
public final class AWLang {
    private static final String NAMESPACE = "aerowarptics";

    /** Spaces before every goggle line, as on Create's goggle tooltips; each indent adds one more. */
    private static final int GOGGLE_INDENT = 4;

    private AWLang() {}

    /** A builder for the text under {@code aerowarptics.<key>}, filled with {@code args}. */
    public static Builder translate(String key, Object... args) {
        return new Builder(Component.translatable(NAMESPACE + "." + key, args));
    }

    /** The text under {@code aerowarptics.<key>}, filled with {@code args}. */
    public static Component component(String key, Object... args) {
        return translate(key, args).component();
    }

    // A whole number with thousands separators: 12345 gives "12,345".
    public static String count(int value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    // A whole number with thousands separators: 12345 gives "12,345".
    public static String count(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    // Rounded to a whole number, with thousands separators: 12345.6 gives "12,346".
    public static String count(double value) {
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }

    // Metres to one decimal, no trailing ".0" ("12.5 m", "40 m"); from 1000 m, kilometres ("1.2 km").
    public static String distance(double metres) {
        double tenths = Math.round(metres * 10.0) / 10.0;
        if (Math.abs(tenths) < 1000.0) {
            return decimal(tenths) + " m";
        }
        return decimal(Math.round(metres / 100.0) / 10.0) + " km";
    }

    // Whole metres, read as distance(double): 40 gives "40 m", 1250 gives "1.3 km".
    public static String distance(long metres) {
        return distance((double) metres);
    }

    // A 0..1 fraction as a whole percentage: 0.375 gives "38%".
    public static String percent(float fraction) {
        return Math.round(fraction * 100.0) + "%";
    }

    // Whole millibuckets with thousands separators: 1234.4 gives "1,234 mB".
    public static String essence(double amount) {
        return count(amount) + " mB";
    }

    // Held of capacity in whole millibuckets: (250, 16000) gives "250 / 16,000 mB".
    public static String essence(double amount, double capacity) {
        return count(amount) + " / " + count(capacity) + " mB";
    }

    // Ticks (20 a second) as m:ss, a part second rounding up: 1210 gives "1:01", 1 gives "0:01".
    public static String clock(int ticks) {
        int seconds = Math.max(0, (ticks + 19) / 20);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String decimal(double value) {
        // At most one decimal, without grouping; "0.#" drops a trailing ".0".
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    /** One translated line, styled and then read out, sent or added to a tooltip. */
    public static final class Builder {
        private final MutableComponent component;

        private Builder(MutableComponent component) {
            this.component = component;
        }

        /** Applies a formatting to the whole line. */
        public Builder style(ChatFormatting format) {
            component.withStyle(format);
            return this;
        }

        public MutableComponent component() {
            return component;
        }

        /** The line resolved to plain text. */
        public String string() {
            return component.getString();
        }

        /** Shows the line on the player's action bar. */
        public void sendStatus(Player player) {
            player.displayClientMessage(component, true);
        }

        /** Adds the line to a goggle tooltip at the base indent. */
        public void forGoggles(List<Component> tooltip) {
            forGoggles(tooltip, 0);
        }

        /** Adds the line to a goggle tooltip, {@code indent} spaces past the base indent. */
        public void forGoggles(List<Component> tooltip, int indent) {
            tooltip.add(Component.literal(" ".repeat(GOGGLE_INDENT + indent)).append(component));
        }
    }
}
