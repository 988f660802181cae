/*
 * Lists the stages of a plotter's cycle, and every stage but IDLE counts as busy. Each stage
 * serialises as its lowercase name, which also forms its translation key. Both lookups return IDLE
 * for an index or name they do not know.
 */
package uk.co.quaronix.aerowarptics.plotter;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The stages of a plotter's cycle.
 */
public enum PlotterState implements StringRepresentable {
    IDLE,
    CHARGING,
    REACHING,
    OPEN,
    CLOSING;

    /**
     * True in every state but {@link #IDLE}.
     */
    public boolean busy() {
        return this != IDLE;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "plotter.state." + getSerializedName();
    }

    /**
     * The index is the ordinal, so reordering the constants changes what stored indices mean. A
     * negative or too-large index gives IDLE.
     */
    public static PlotterState byIndex(int index) {
        PlotterState[] values = values();
        return index >= 0 && index < values.length ? values[index] : IDLE;
    }

    public static PlotterState byName(String name) {
        for (PlotterState state : values()) {
            if (state.getSerializedName().equals(name)) {
                return state;
            }
        }
        return IDLE;
    }
}
