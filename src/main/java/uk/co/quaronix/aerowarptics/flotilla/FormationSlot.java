package uk.co.quaronix.aerowarptics.flotilla;

import net.minecraft.nbt.CompoundTag;

/**
 * Where an escort flies relative to the flagship, in the flagship's own
 * frame: {@code right} across the beam, {@code up} along +Y,
 * {@code ahead} along the bow.
 */
public record FormationSlot(double right, double up, double ahead) {
    /** The flagship's own position in its frame. */
    public static final FormationSlot FLAGSHIP = new FormationSlot(0, 0, 0);

    public FormationSlot {
        // A corrupted save must not propagate NaN through the geometry.
        right = Double.isFinite(right) ? right : 0;
        up = Double.isFinite(up) ? up : 0;
        ahead = Double.isFinite(ahead) ? ahead : 0;
    }

    /** Distance from the flagship. */
    public double reach() {
        // Includes the vertical offset, unlike the horizontal test in Formation.clashes.
        return Math.sqrt(right * right + up * up + ahead * ahead);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("Right", right);
        tag.putDouble("Up", up);
        tag.putDouble("Ahead", ahead);
        return tag;
    }

    public static FormationSlot load(CompoundTag tag) {
        // Absent keys read as 0, so a missing or empty tag loads as the flagship's own slot.
        return new FormationSlot(tag.getDouble("Right"), tag.getDouble("Up"),
                tag.getDouble("Ahead"));
    }
}
