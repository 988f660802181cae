package uk.co.quaronix.aerowarptics.client.fx;

/** How a rift's face looks. */
public final class ThemeLook {
    private ThemeLook() {
    }

    /** The surface drawn inside a rift's aperture. */
    public enum Surface {
        /** Nebula puffs with lightning; the only surface that bends light. */
        NEBULA,
        /** Ink blotches. */
        BLOTCHES,
        /** A pencil sketch on paper. */
        SKETCH
    }
}
