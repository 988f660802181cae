package uk.co.quaronix.aerowarptics.probe;

/**
 * The eight compass points a probe can be aimed along, clockwise from north.
 * 0° is −z (north) and 90° is +x (east), as in the plotter's geometry; the
 * step is one block long on every point, diagonals included.
 */
public enum ProbeBearing {
    N("N", 0, -1),
    NE("NE", 1, -1),
    E("E", 1, 0),
    SE("SE", 1, 1),
    S("S", 0, 1),
    SW("SW", -1, 1),
    W("W", -1, 0),
    NW("NW", -1, -1);

    private static final ProbeBearing[] VALUES = values();

    private final String abbreviation;
    private final double dx;
    private final double dz;

    ProbeBearing(String abbreviation, int x, int z) {
        this.abbreviation = abbreviation;
        // Exact axis steps, so a straight bearing never drifts a block through rounding.
        final double scale = x != 0 && z != 0 ? Math.sqrt(0.5) : 1.0;
        this.dx = x * scale;
        this.dz = z * scale;
    }

    /** The point at {@code index} eighths of a turn from north; wraps both ways (8 is N again). */
    public static ProbeBearing byIndex(int index) {
        return VALUES[Math.floorMod(index, VALUES.length)];
    }

    public String abbreviation() {
        return this.abbreviation;
    }

    public double dx() {
        return this.dx;
    }

    public double dz() {
        return this.dz;
    }
}
