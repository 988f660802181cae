package uk.co.quaronix.aerowarptics.client.screen;

/**
 * Where a berth's controls stand, and how its sliders answer the mouse. Used by
 * {@link BerthScreen}.
 */
public final class BerthLayout {

    /** Tabs on the berth sidebar: the slip, its placement, and who may moor here. */
    public static final int TABS = 3;

    /** Rows on each berth tab. */
    public static final int ROWS = 6;

    /** Extra length kept in view beyond the slip when framing the camera, in blocks. */
    public static final double LANE_SHOWN = 24;

    private BerthLayout() {
    }

    public static WardLayout.Sidebar sidebar(int screenWidth, int screenHeight) {
        return WardLayout.sidebar(screenWidth, screenHeight, TABS);
    }

    /** Where a row's text field sits: two pixels below the row's top, sixteen high. */
    public static AWLayout.Rect textBox(AWLayout.Rect row) {
        return new AWLayout.Rect(row.x(), row.y() + 2, row.width(), 16);
    }

    /**
     * How far the plotting camera sits from the slip it watches: enough to frame
     * the slip's length plus a margin, or twice its width, kept between 18 and
     * 600 blocks.
     *
     * @param length the slip's length, in blocks
     * @param width  the slip's width, in blocks
     */
    public static float cameraDistance(double length, double width) {
        // Example: length 30 and width 10 give a span of max(54, 20) = 54, so 54 × 1.3 + 8 = 78.2
        // blocks. A short slip still gets 18.
        double span = Math.max(length + LANE_SHOWN, width * 2);
        return (float) Math.max(18, Math.min(600, span * 1.3 + 8));
    }

    /**
     * Where a slider places a step for a mouse's x: the row's track carries
     * {@code min..max}; a click beside it pins to the nearer end.
     */
    public static int sliderValue(AWLayout.Rect row, double mouseX, int min, int max, int step) {
        AWLayout.Rect track = WardLayout.sliderBar(row);
        // A track of zero width divides by 1 instead of 0. Clamping t to 0..1 makes a click beside
        // the track pin to the nearer end.
        double t = Math.max(0, Math.min(1, (mouseX - track.x()) / Math.max(1, track.width())));
        int value = (int) Math.round(min + t * (max - min));
        // Snaps to a multiple of step counted from min, not from zero. A step below 1 counts as 1.
        // Example: min 0, step 5, 353 gives round(70.6) = 71, so 355.
        value = min + Math.round((float) (value - min) / Math.max(1, step)) * Math.max(1, step);
        // Snapping to a step can land past max when max - min isn't a multiple of step, so the
        // result is clamped again.
        return Math.max(min, Math.min(max, value));
    }

    /** How full a slider draws. */
    public static float sliderFraction(int value, int min, int max) {
        // An empty or inverted range draws an empty bar rather than dividing by zero.
        return max <= min ? 0 : Math.max(0, Math.min(1, (float) (value - min) / (max - min)));
    }
}
