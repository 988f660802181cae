package uk.co.quaronix.aerowarptics.modulator;

import net.minecraft.util.StringRepresentable;

/** How the rifts a modulator colours are drawn: the face inside their aperture. */
public enum RiftModulatorTheme implements StringRepresentable {
    /** Nebula puffs with lightning; the only face that bends light. */
    STANDARD,
    /** Ink blotches. */
    INK,
    /** A pencil sketch on paper. */
    SKETCH;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The theme saved under {@code name}, or STANDARD for an unknown one. */
    public static RiftModulatorTheme byName(String name) {
        for (RiftModulatorTheme theme : values()) {
            if (theme.getSerializedName().equals(name)) return theme;
        }
        return STANDARD;
    }

    /** The next theme in turn, wrapping round. */
    public RiftModulatorTheme next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
