package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.List;

/**
 * A crumpled paper ball: a noise-crushed sphere of grid quads with per-facet
 * normals and tones.
 *
 * <p>The geometry is seeded, coordinate-keyed noise (see {@link RiftShatter}), so
 * the same seed always gives the same ball.
 */
public final class PaperBall {
    private static final int SIDES = 10, RINGS = 6;

    /** Largest per-corner inward crush. */
    private static final float CRUSH = 0.24F;

    /** Per-facet brightness spread. */
    private static final float SHADE = 0.35F;

    private PaperBall() {
    }

    /** The ball's faces for a seed. */
    public static List<Face> faces(int seed) {
        // Corner lattice: latitude ring 0..RINGS (pole to pole), longitude SIDES around.
        var verts = new float[RINGS + 1][];
        // Rows 0 and RINGS sit on the poles, where sin(lat) is 0, so a pole row's corners differ
        // only in their crushed height.
        for (int ring = 0; ring <= RINGS; ring++) {
            verts[ring] = new float[SIDES * 3];
            double lat = Math.PI * ring / RINGS;
            for (int s = 0; s < SIDES; s++) {
                double lon = 2 * Math.PI * s / SIDES;
                // Per-corner crush, keyed on the corner's grid coordinates.
                float pull = 1 - CRUSH * RiftShatter.noise(seed, 22_000 + ring * 10 + s);
                verts[ring][s * 3] = (float) (Math.sin(lat) * Math.cos(lon)) * pull;
                verts[ring][s * 3 + 1] = (float) Math.cos(lat) * pull;
                verts[ring][s * 3 + 2] = (float) (Math.sin(lat) * Math.sin(lon)) * pull;
            }
        }
        var out = new ArrayList<Face>(RINGS * SIDES);
        for (int ring = 0; ring < RINGS; ring++) {
            for (int s = 0; s < SIDES; s++) {
                // Wraps the last column back to 0 to close the seam.
                int s1 = (s + 1) % SIDES;
                float[] a = corner(verts, ring, s), b = corner(verts, ring, s1),
                        c = corner(verts, ring + 1, s1), d = corner(verts, ring + 1, s);
                out.add(facet(seed, ring * SIDES + s, a, b, c, d));
            }
        }
        return List.copyOf(out);
    }

    private static float[] corner(float[][] verts, int ring, int s) {
        return new float[]{verts[ring][s * 3], verts[ring][s * 3 + 1], verts[ring][s * 3 + 2]};
    }

    /** Facet normal from the two diagonals, oriented outward by the corner mean
     * (falling back to the first corner's direction when degenerate), plus a seeded tone. */
    private static Face facet(int seed, int quad, float[] a, float[] b, float[] c, float[] d) {
        double[] u = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        double[] v = {d[0] - b[0], d[1] - b[1], d[2] - b[2]};
        double nx = u[1] * v[2] - u[2] * v[1], ny = u[2] * v[0] - u[0] * v[2], nz = u[0] * v[1] - u[1] * v[0];
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Falls back when the diagonals are parallel; the 1e-6 floor keeps the divide finite.
        if (len < 1e-9) {
            nx = a[0];
            ny = a[1];
            nz = a[2];
            len = Math.max(1e-6d, Math.sqrt(nx * nx + ny * ny + nz * nz));
        }
        nx /= len;
        ny /= len;
        nz /= len;
        double cx = (a[0] + b[0] + c[0] + d[0]) * 0.25, cy = (a[1] + b[1] + c[1] + d[1]) * 0.25,
                cz = (a[2] + b[2] + c[2] + d[2]) * 0.25;
        // The sign of the diagonal cross product depends on corner winding, so flip it to point
        // away from the centre.
        if (nx * cx + ny * cy + nz * cz < 0) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        // Tone lies between 1 - SHADE (0.65) and 1.
        float tone = 1 - SHADE * RiftShatter.noise(seed, 22_500 + quad);
        return new Face(
                new float[]{a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2]},
                (float) nx, (float) ny, (float) nz, tone);
    }

    /** One ball quad: four corners, unit normal, baked tone. */
    public record Face(float[] corners, float nx, float ny, float nz, float tone) {
    }
}
