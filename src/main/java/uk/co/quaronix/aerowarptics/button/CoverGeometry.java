package uk.co.quaronix.aerowarptics.button;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of the emergency button's cover and button, in model pixels,
 * free of any game types.
 */
public final class CoverGeometry {
    /** The tilt of the face and the closed cover, in degrees about the X axis */
    public static final double TILT = -22.5D;

    /** The point the cover swings about */
    public static final double[] HINGE = new double[]{8.0D, 14.80237D, 10.54747D};

    /**
     * Corners of the cover before any turn, in model pixels.
     */
    public static final double[] COVER_FROM = new double[]{5.0D, 14.30237D, 3.54747D};
    public static final double[] COVER_TO = new double[]{11.0D, 17.30237D, 10.54747D};

    /** The depth where the cover's plate ends and its hinge strip begins */
    public static final double GLASS_BACK = 9.54747D;

    /** The top of the cover's hinge strip */
    public static final double HINGE_TOP = 15.30237D;

    public static final double RIM_TOP = 14.0D;

    /** The point the button face is tilted about */
    public static final double[] FACE_PIVOT = new double[]{8.0D, 10.5D, 8.0D};

    /**
     * Corners of the button before it is tilted with the face.
     */
    public static final double[] BUTTON_FROM = new double[]{6.0D, 13.0D, 6.0D};
    public static final double[] BUTTON_TO = new double[]{10.0D, 15.0D, 10.0D};

    /** The untilted height of the face's underside */
    public static final double FACE_BOTTOM = 10.0D;

    /** Padding added around the cover when testing hits */
    private static final double SLACK = 0.5D;

    /** Padding added around the button when testing hits */
    private static final double BUTTON_SLACK = 0.5D;

    /** How many depth slices the tilted button is split into for its shape */
    public static final int BUTTON_STEPS = 8;

    /** What a hit on the block has landed on */
    public enum Part {
        COVER,
        BUTTON,
        BODY
    }

    private CoverGeometry() {}

    /**
     * The cover's box, turned about {@link #HINGE}: at rest when shut, lifted by
     * 110 degrees when open.
     *
     * @param open Whether the cover is open
     */
    public static double[] coverBox(final boolean open) {
        // Open adds 110 degrees to the tilt, so the open cover sits at 87.5 degrees.
        return CoverGeometry.turnedBox(
                CoverGeometry.COVER_FROM, CoverGeometry.COVER_TO, CoverGeometry.HINGE,
                CoverGeometry.TILT + (open ? 110.0D : 0.0D));
    }

    /**
     * The cover as model parts: the plate and the hinge strip, both turned about
     * {@link #HINGE} by the tilt plus {@code swing}.
     *
     * @param swing How far the cover is lifted, in degrees
     */
    public static List<ModelPart> coverParts(final double swing) {
        // A swing of 0 gives the shut cover at the tilt alone.
        final double angle = CoverGeometry.TILT + swing;
        // The plate runs in depth from COVER_FROM to GLASS_BACK. The hinge strip runs from
        // GLASS_BACK to COVER_TO's depth and only up to HINGE_TOP, one pixel tall at 14.30237 to
        // 15.30237.
        return List.of(
                ModelPart.tilted(CoverGeometry.COVER_FROM,
                        new double[]{CoverGeometry.COVER_TO[0], CoverGeometry.COVER_TO[1], CoverGeometry.GLASS_BACK},
                        CoverGeometry.HINGE, angle),
                ModelPart.tilted(
                        new double[]{CoverGeometry.COVER_FROM[0], CoverGeometry.COVER_FROM[1], CoverGeometry.GLASS_BACK},
                        new double[]{CoverGeometry.COVER_TO[0], CoverGeometry.HINGE_TOP, CoverGeometry.COVER_TO[2]},
                        CoverGeometry.HINGE, angle));
    }

    /**
     * The button as a model part, tilted with the face and sunk by one pixel while pressed.
     *
     * @param pressing Whether the button is currently pressed
     */
    public static ModelPart buttonPart(final boolean pressing) {
        // The sink is applied before tilting, so a pressed button moves along the face's tilted
        // axis rather than straight down.
        final double depth = pressing ? 1.0D : 0.0D;
        return ModelPart.tilted(
                new double[]{CoverGeometry.BUTTON_FROM[0], CoverGeometry.BUTTON_FROM[1] - depth, CoverGeometry.BUTTON_FROM[2]},
                new double[]{CoverGeometry.BUTTON_TO[0], CoverGeometry.BUTTON_TO[1] - depth, CoverGeometry.BUTTON_TO[2]},
                CoverGeometry.FACE_PIVOT, CoverGeometry.TILT);
    }

    /** The bounding box of the tilted button */
    public static double[] buttonBox() {
        return CoverGeometry.turnedBox(CoverGeometry.BUTTON_FROM, CoverGeometry.BUTTON_TO, CoverGeometry.FACE_PIVOT, CoverGeometry.TILT);
    }

    /**
     * The tilted button as a stack of boxes, one per depth slice, each as tall as the
     * part of the button sampled inside that slice.
     */
    public static List<double[]> buttonSteps() {
        final double[] face = CoverGeometry.buttonBox();
        // The tilted button's depth range is cut into BUTTON_STEPS equal slices.
        final double thickness = (face[5] - face[2]) / CoverGeometry.BUTTON_STEPS;
        final List<double[]> out = new ArrayList<>();
        for (int step = 0; step < CoverGeometry.BUTTON_STEPS; step++) {
            final double from = face[2] + thickness * step;
            final double to = from + thickness;
            // The lowest and highest sampled y, written as the box's lower and upper y.
            double lowY = Double.MAX_VALUE;
            double highY = -Double.MAX_VALUE;
            // Samples a 65 by 65 grid on one YZ face. Turning about the X axis leaves x unchanged,
            // so one x is enough.
            for (int y = 0; y <= 64; y++) {
                for (int z = 0; z <= 64; z++) {
                    final double rawY = CoverGeometry.BUTTON_FROM[1]
                            + (CoverGeometry.BUTTON_TO[1] - CoverGeometry.BUTTON_FROM[1]) * y / 64.0D;
                    final double rawZ = CoverGeometry.BUTTON_FROM[2]
                            + (CoverGeometry.BUTTON_TO[2] - CoverGeometry.BUTTON_FROM[2]) * z / 64.0D;
                    final double[] point = CoverGeometry.turn(
                            new double[]{CoverGeometry.BUTTON_FROM[0], rawY, rawZ}, CoverGeometry.FACE_PIVOT, CoverGeometry.TILT);
                    // The 1e-9 tolerance lets points lying on a slice boundary count in both
                    // neighbouring slices.
                    if (point[2] < from - 1.0e-9D || point[2] > to + 1.0e-9D) {
                        continue;
                    }
                    lowY = Math.min(lowY, point[1]);
                    highY = Math.max(highY, point[1]);
                }
            }
            // A slice that no sampled point reached is left out.
            if (lowY <= highY) {
                // Each slice spans the button's full untilted width in x.
                out.add(new double[]{CoverGeometry.BUTTON_FROM[0], lowY, from, CoverGeometry.BUTTON_TO[0], highY, to});
            }
        }
        return out;
    }

    /**
     * What a hit at a point in model pixels has landed on.
     *
     * @param x    The hit's model x
     * @param y    The hit's model y
     * @param z    The hit's model z
     * @param open Whether the cover is open
     */
    public static Part partAt(final double x, final double y, final double z, final boolean open) {
        // With the cover shut, the button cannot be hit; only the cover or the body can.
        if (!open) {
            return CoverGeometry.inside(CoverGeometry.coverBox(false), x, y, z)
                    ? Part.COVER : Part.BODY;
        }

        // Open: the button wins over the lifted cover and the face above the seat
        if (CoverGeometry.onButton(x, y, z)) {
            return Part.BUTTON;
        }
        if (CoverGeometry.inside(CoverGeometry.coverBox(true), x, y, z)
                || CoverGeometry.onHead(y, z)) {
            return Part.COVER;
        }
        return Part.BODY;
    }

    /** Whether a point lies at or above the tilted underside of the face, less the slack */
    static boolean onHead(final double y, final double z) {
        // The half-pixel slack widens the head downward, as the boxes are widened in inside.
        return y >= CoverGeometry.undersideAt(z) - CoverGeometry.SLACK;
    }

    /** The height of the tilted underside of the face at depth {@code z} */
    static double undersideAt(final double z) {
        return CoverGeometry.surfaceAt(CoverGeometry.FACE_BOTTOM, z);
    }

    /**
     * The height at depth {@code z} of a plane that lies at {@code level} before being
     * tilted about {@link #FACE_PIVOT}.
     *
     * @param level The plane's untilted height
     * @param z     The depth to sample at
     */
    public static double surfaceAt(final double level, final double z) {
        final double radians = Math.toRadians(CoverGeometry.TILT);
        final double aboveLevel = level - CoverGeometry.FACE_PIVOT[1];
        // This inverts turn: it finds the untilted depth that lands at z, then the tilted height
        // there. It relies on the cosine of TILT not being zero.
        final double aboveDepth = (z - CoverGeometry.FACE_PIVOT[2] - aboveLevel * Math.sin(radians)) / Math.cos(radians);
        // For the underside, level 10 at z 8 gives about 9.96.
        return CoverGeometry.FACE_PIVOT[1] + aboveLevel * Math.cos(radians) - aboveDepth * Math.sin(radians);
    }

    /**
     * Turns a horizontal point in block pixels into the model's unrotated frame, a
     * quarter turn per 90 degrees of yaw.
     *
     * @param x   The point's x in pixels
     * @param z   The point's z in pixels
     * @param yaw The block's facing, in degrees
     */
    public static double[] toModel(final double x, final double z, final int yaw) {
        double local = x;
        double depth = z;
        // floorMod keeps negative yaws in range, so -90 gives 3 quarters. Yaw 90 maps the point
        // (4, 2) to (2, 12).
        final int quarters = Math.floorMod(yaw / 90, 4);
        for (int i = 0; i < quarters; i++) {
            final double carried = depth;
            depth = 16.0D - local;
            local = carried;
        }
        return new double[]{local, depth};
    }

    /** Whether a point lies on the button, tested in the button's untilted frame */
    static boolean onButton(final double x, final double y, final double z) {
        // Turning by minus the tilt undoes the face's tilt, so a plain box test with the slack is
        // enough.
        final double[] local = CoverGeometry.turn(new double[]{x, y, z}, CoverGeometry.FACE_PIVOT, -CoverGeometry.TILT);
        return local[0] >= CoverGeometry.BUTTON_FROM[0] - CoverGeometry.BUTTON_SLACK
                && local[0] <= CoverGeometry.BUTTON_TO[0] + CoverGeometry.BUTTON_SLACK
                && local[1] >= CoverGeometry.BUTTON_FROM[1] - CoverGeometry.BUTTON_SLACK
                && local[1] <= CoverGeometry.BUTTON_TO[1] + CoverGeometry.BUTTON_SLACK
                && local[2] >= CoverGeometry.BUTTON_FROM[2] - CoverGeometry.BUTTON_SLACK
                && local[2] <= CoverGeometry.BUTTON_TO[2] + CoverGeometry.BUTTON_SLACK;
    }

    private static boolean inside(final double[] box, final double x, final double y, final double z) {
        return x >= box[0] - CoverGeometry.SLACK && x <= box[3] + CoverGeometry.SLACK
                && y >= box[1] - CoverGeometry.SLACK && y <= box[4] + CoverGeometry.SLACK
                && z >= box[2] - CoverGeometry.SLACK && z <= box[5] + CoverGeometry.SLACK;
    }

    /** The bounding box of a box turned about an X axis through {@code pivot} */
    static double[] turnedBox(final double[] from, final double[] to, final double[] pivot, final double degrees) {
        // The box starts inverted, so the first turned corner sets every bound.
        final double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        // Only the four Y/Z corners are turned. A turn about X keeps x, and a turned rectangle's
        // extremes lie at its corners.
        for (final double y : new double[]{from[1], to[1]}) {
            for (final double z : new double[]{from[2], to[2]}) {
                final double[] turned = CoverGeometry.turn(new double[]{from[0], y, z}, pivot, degrees);
                box[1] = Math.min(box[1], turned[1]);
                box[2] = Math.min(box[2], turned[2]);
                box[4] = Math.max(box[4], turned[1]);
                box[5] = Math.max(box[5], turned[2]);
            }
        }
        box[0] = from[0];
        box[3] = to[0];
        return box;
    }

    static double[] turn(final double[] point, final double[] pivot, final double degrees) {
        // A turn in the YZ plane about the pivot. Positive degrees carry +y toward +z: 90 degrees
        // moves a point one above the pivot to one behind it.
        final double radians = Math.toRadians(degrees);
        final double dy = point[1] - pivot[1];
        final double dz = point[2] - pivot[2];
        return new double[]{
                point[0],
                pivot[1] + dy * Math.cos(radians) - dz * Math.sin(radians),
                pivot[2] + dy * Math.sin(radians) + dz * Math.cos(radians)};
    }
}
