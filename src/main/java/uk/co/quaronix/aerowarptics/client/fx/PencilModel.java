package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.List;

/**
 * A hexagonal pencil as quads, in pencil units along Z from the tip (0) to the
 * eraser end (1): lead point, sharpened wood cone, lacquered barrel with one
 * stripe, ridged ferrule and eraser.
 */
public final class PencilModel {
    public enum Part {
        /** Graphite point. */
        LEAD,
        /** Sharpened wood cone. */
        WOOD,
        /** Lacquered barrel. */
        BODY,
        /** Thin band near the ferrule. */
        STRIPE,
        /** Metal ferrule with two raised ridges. */
        FERRULE,
        /** Eraser and its end cap. */
        ERASER
    }

    /** Part colours (RGB). */
    public static final int
            BODY = 0xF4B62B,     // yellow lacquer
            STRIPE = 0x24302A,   // dark stripe
            WOOD = 0xE8C48C,     // bare wood
            LEAD = 0x3A3A42,     // dull graphite
            FERRULE = 0xC6C9CF,  // brushed metal
            ERASER = 0xF08DA2;   // pink eraser

    /** Part boundaries along Z. */
    public static final float LEAD_END = 0.035F;
    /**
     * Boundaries must rise in order up to 1: LEAD_END < WOOD_END < STRIPE_FROM < STRIPE_TO <
     * BODY_END < FERRULE_END.
     */
    public static final float WOOD_END = 0.14F;
    /** Barrel end, where the ferrule begins. */
    public static final float BODY_END = 0.86F;
    public static final float FERRULE_END = 0.935F;
    /** The stripe band [STRIPE_FROM, STRIPE_TO]. */
    public static final float STRIPE_FROM = 0.800F;
    public static final float STRIPE_TO = 0.815F;
    /** Barrel radius. */
    public static final float RADIUS = 0.036F;

    /** Lead radius where the wood cone begins. */
    public static final float LEAD_RADIUS = 0.0108F;

    /** Ferrule base radius, slightly proud of the barrel. */
    public static final float FERRULE_RADIUS = 0.03744F;
    /** Ferrule ridge radius. */
    public static final float RIDGE_RADIUS = 0.0396F;
    /** Eraser radius. */
    public static final float ERASER_RADIUS = 0.03456F;

    /** Facets around the lead, wood cone and barrel. */
    public static final int BARREL_SIDES = 6;
    /** Facets around the ferrule and eraser. */
    public static final int ROUND_SIDES = 12;

    public record Face(Part part, float[] corners, float nx, float ny, float nz, float tone) {
    }

    /**
     * Built once at class init and shared. It holds 186 faces: 6 lead, 6 wood, 18 barrel, 12
     * ferrule base, 60 ferrule bands, 48 ridge sides, 12 collar, 12 eraser wall and 12 cap.
     */
    private static final List<Face> FACES = build();

    private PencilModel() {
    }

    public static List<Face> faces() {
        return FACES;
    }

    private static List<Face> build() {
        var out = new ArrayList<Face>();
        var s = BARREL_SIDES;
        // Lead point: a fan from the tip out to the lead ring.
        for (int j = 0; j < s; j++) {
            var p = ring(s, LEAD_RADIUS, LEAD_END, j);
            var q = ring(s, LEAD_RADIUS, LEAD_END, j + 1);
            // First and last corners are both the tip, so each lead face is a triangle stored as a
            // quad.
            add(out, Part.LEAD, 1, new float[]{0, 0, 0}, p, q, new float[]{0, 0, 0});
        }
        for (int j = 0; j < s; j++) {
            // Wood cone from the lead ring out to the barrel.
            var a = ring(s, LEAD_RADIUS, LEAD_END, j);
            var b = ring(s, LEAD_RADIUS, LEAD_END, j + 1);
            var d = ring(s, RADIUS, WOOD_END, j + 1);
            var e = ring(s, RADIUS, WOOD_END, j);
            add(out, Part.WOOD, 1, a, b, d, e);
        }
        barrel(out, Part.BODY, RADIUS, WOOD_END, STRIPE_FROM, s);
        // Stripe radius is 1.006 × RADIUS, standing just proud of the barrel. The two body bands
        // stop at its edges rather than running under it.
        barrel(out, Part.STRIPE, 0.036216F, STRIPE_FROM, STRIPE_TO, s);
        barrel(out, Part.BODY, RADIUS, STRIPE_TO, BODY_END, s);
        // The ferrule: a base ring, then alternating flat and ridged bands.
        annulus(out, Part.FERRULE, 1, 0.03096F, FERRULE_RADIUS, BODY_END, false, ROUND_SIDES);
        // Five bands, where the odd indices (0.875–0.885 and 0.905–0.915) are ridges. Stops must
        // start at BODY_END and end at FERRULE_END to meet the base ring and the collar.
        var stops = new float[]{BODY_END, 0.875F, 0.885F, 0.905F, 0.915F, FERRULE_END};
        for (int b = 0; b + 1 < stops.length; b++) {
            boolean ridge = b % 2 == 1;
            float baseR = ridge ? RIDGE_RADIUS : FERRULE_RADIUS;
            // Ridges and their side rings are shaded darker.
            round(out, Part.FERRULE, ridge ? 0.82F : 1, baseR, stops[b], stops[b + 1], ROUND_SIDES);
            if (ridge) {
                // Ridge side walls: the near ring faces -Z, and the far one faces +Z.
                annulus(out, Part.FERRULE, 0.82F, FERRULE_RADIUS, RIDGE_RADIUS, stops[b], false, ROUND_SIDES);
                annulus(out, Part.FERRULE, 0.82F, FERRULE_RADIUS, RIDGE_RADIUS, stops[b + 1], true, ROUND_SIDES);
            }
        }
        // The collar: the ferrule's end steps in to the eraser.
        annulus(out, Part.FERRULE, 1, ERASER_RADIUS, FERRULE_RADIUS, FERRULE_END, true, ROUND_SIDES);
        // The eraser: side wall and end cap.
        round(out, Part.ERASER, 1, ERASER_RADIUS, FERRULE_END, 1.0F, ROUND_SIDES); // side wall
        // An inner radius of 0 puts the inner corners on the axis, making each cap face a
        // triangle.
        annulus(out, Part.ERASER, 1, 0, ERASER_RADIUS, 1.0F, true, ROUND_SIDES); // cap disc
        return List.copyOf(out);
    }

    /** Prism band of {@code sides} facets at radius {@code r}, from {@code z0} to {@code z1}. */
    private static void barrel(List<Face> out, Part part, float r, float z0, float z1, int sides) {
        for (int j = 0; j < sides; j++) {
            var a = ring(sides, r, z0, j);
            var b = ring(sides, r, z0, j + 1);
            var d = ring(sides, r, z1, j + 1);
            var e = ring(sides, r, z1, j);
            add(out, part, 1, a, b, d, e);
        }
    }

    // A round band of constant radius from z0 to z1, with the given tone.
    private static void round(List<Face> out, Part part, float tone, float r0, float z0, float z1, int sides) {
        for (int j = 0; j < sides; j++) {
            var a = ring(sides, r0, z0, j);
            var b = ring(sides, r0, z0, j + 1);
            var d = ring(sides, r0, z1, j + 1);
            var e = ring(sides, r0, z1, j);
            add(out, part, tone, a, b, d, e);
        }
    }

    // A flat ring at z facing +Z or -Z.
    private static void annulus(List<Face> out, Part part, float tone, float rIn, float rOut, float z, boolean up, int sides) {
        for (int j = 0; j < sides; j++) {
            var a = ring(sides, rIn, z, j);
            var b = ring(sides, rIn, z, j + 1);
            var d = ring(sides, rOut, z, j + 1);
            var e = ring(sides, rOut, z, j);
            // Flat rings take a fixed ±Z normal, since add() orients only in XY and cannot place
            // one.
            out.add(new Face(part, join(a, b, d, e), 0, 0, up ? 1 : -1, tone));
        }
    }

    private static float[] ring(int sides, float r, float z, int j) {
        // j = sides lands back on the j = 0 corner, closing each ring.
        double theta = j * (2 * Math.PI / sides);
        return new float[]{(float) (Math.cos(theta) * r), (float) (Math.sin(theta) * r), z};
    }

    private static void add(List<Face> out, Part part, float tone, float[] a, float[] b, float[] d, float[] e) {
        double ux = d[0] - a[0], uy = d[1] - a[1], uz = d[2] - a[2];
        double vx = e[0] - b[0], vy = e[1] - b[1], vz = e[2] - b[2];
        // Normal from the diagonals (d - a) × (e - b). Quads must not be degenerate: a zero cross
        // product gives len 0 and NaN normals.
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= len;
        ny /= len;
        nz /= len;
        // Orient outward, away from the Z axis.
        double cx = (a[0] + b[0] + d[0] + e[0]) * 0.25, cy = (a[1] + b[1] + d[1] + e[1]) * 0.25;
        // Only the XY centroid is tested, which suits faces arranged around the Z axis; the lead
        // fan's centroid also lies off the axis.
        if (nx * cx + ny * cy < 0) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        out.add(new Face(part, join(a, b, d, e), (float) nx, (float) ny, (float) nz, tone));
    }

    private static float[] join(float[] a, float[] b, float[] d, float[] e) {
        return new float[]{a[0], a[1], a[2], b[0], b[1], b[2], d[0], d[1], d[2], e[0], e[1], e[2]};
    }
}
