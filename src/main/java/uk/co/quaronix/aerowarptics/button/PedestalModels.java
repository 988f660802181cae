/*
 * Builds the outline geometry of the pedestal buttons from axis-aligned and tilted boxes in pixel
 * units (0 to 16 per block). Each button outline is a shared body list plus one button part, so
 * pressed and unpressed differ only in that last box.
 */
package uk.co.quaronix.aerowarptics.button;

import java.util.ArrayList;
import java.util.List;

public final class PedestalModels {
    public static final double HIT_SLICE = 0.5;

    public static final double STAND_SLICE = 2;

    /**
     * The head, its rear tab and the button cap are tilted -22.5 degrees about this pivot, given
     * in pixels.
     */
    static final double PEDESTAL_TILT = -22.5;
    static final double[] PEDESTAL_PIVOT = {8, 11.5, 8};

    static final ModelPart PEDESTAL_HEAD = ModelPart.tilted(
            new double[]{1, 10, 1}, new double[]{15, 13, 15}, PEDESTAL_PIVOT, PEDESTAL_TILT);

    static final List<ModelPart> PEDESTAL_BODY = List.of(
            ModelPart.upright(1, 0, 1, 15, 3, 15),
            ModelPart.upright(4, 3, 3, 12, 10, 13),
            ModelPart.upright(6, 3, 12.5, 10, 7, 13.5),
            ModelPart.upright(6, 8, 12.5, 10, 12, 13.5),
            ModelPart.upright(4, 10, 8, 12, 12.25, 13),
            PEDESTAL_HEAD,
            ModelPart.tilted(new double[]{3, 11, 15}, new double[]{4, 12, 17},
                    PEDESTAL_PIVOT, PEDESTAL_TILT));

    static List<ModelPart> pedestalButton(boolean pressed) {
        // The cap box spans 11.75 to 13.75 px before tilting, or 10.75 to 12.75 when pressed, so a
        // press sinks it by one pixel.
        double low = pressed ? 10.75 : 11.75;
        return with(PEDESTAL_BODY, ModelPart.tilted(new double[]{6, low, 6},
                new double[]{10, low + 2, 10}, PEDESTAL_PIVOT, PEDESTAL_TILT));
    }

    /** The emergency button's body: a slab, a shorter upright column and a
     * raised, tilted cap face that holds its button. */
    static final ModelPart EMERGENCY_HEAD = ModelPart.tilted(
            new double[]{1, 10, 1}, new double[]{15, 14, 15},
            CoverGeometry.FACE_PIVOT, PEDESTAL_TILT);

    static final List<ModelPart> EMERGENCY_BODY = List.of(
            ModelPart.upright(1, 0, 1, 15, 2, 15),
            ModelPart.upright(3, 2, 3, 13, 4, 13),
            ModelPart.upright(4, 4, 4, 12, 11.75, 12),
            EMERGENCY_HEAD);

    /**
     * Same scheme as pedestalButton, but the cap comes from CoverGeometry and the head tilts about
     * its own pivot.
     */
    static List<ModelPart> emergencyButton(boolean pressed) {
        return with(EMERGENCY_BODY, CoverGeometry.buttonPart(pressed));
    }

    private static List<ModelPart> with(List<ModelPart> body, ModelPart part) {
        // Copies into a new list so the shared body list is never changed; List.copyOf then
        // returns an unmodifiable result.
        List<ModelPart> parts = new ArrayList<>(body);
        parts.add(part);
        return List.copyOf(parts);
    }

    private PedestalModels() {}
}
