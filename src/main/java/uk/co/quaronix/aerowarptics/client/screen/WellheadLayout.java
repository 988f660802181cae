package uk.co.quaronix.aerowarptics.client.screen;

/** Geometry for the wellhead console, centred on the screen: a title, a
 * gauge, the readout rows and two buttons. */
public record WellheadLayout(int x, int y) {
    public static final int WIDTH = 236;
    public static final int HEIGHT = 150;

    /** The panel's inner padding. */
    public static final int MARGIN = 10;
    /** The number of readout rows. */
    public static final int ROWS = 7;
    /** The pitch of one readout row. */
    public static final int ROW_STEP = 11;

    // The panel's measures, from the top: gauge, rows, buttons.
    private static final int GAUGE_TOP = 24;
    private static final int GAUGE_HEIGHT = 12;
    private static final int ROWS_TOP = 44;
    private static final int BUTTON_TOP = 124;
    private static final int BUTTON_HEIGHT = 16;
    private static final int BUTTON_GAP = 6;

    /** The console in a screen of the given size. */
    public static WellheadLayout in(int screenWidth, int screenHeight) {
        // Clamped at 0, so a screen smaller than the panel pins it to the top-left rather than
        // giving a negative offset.
        return new WellheadLayout(Math.max(0, (screenWidth - WIDTH) / 2),
                Math.max(0, (screenHeight - HEIGHT) / 2));
    }

    /** The panel's {x, y, width, height}. */
    public int[] panel() {
        // A fresh array on each call.
        return new int[]{x, y, WIDTH, HEIGHT};
    }

    /** The title's y. */
    public int titleY() {
        return y + 8;
    }

    /** The gauge's {x, y, width, height}. */
    public int[] gauge() {
        return new int[]{x + MARGIN, y + GAUGE_TOP, WIDTH - 2 * MARGIN, GAUGE_HEIGHT};
    }

    /** The gauge's marker x for a fraction, clamped to the gauge. */
    public int gaugeAt(double fraction) {
        int[] gauge = gauge();
        // The fraction is clamped to 0..1 and scaled by the width less one, so 1 lands on the
        // gauge's last pixel at x + 225. A half lands at x + 118 (10 + round(107.5)).
        return gauge[0] + (int) Math.round(Math.max(0.0D, Math.min(1.0D, fraction)) * (gauge[2] - 1));
    }

    /** A readout row's top y, counted from the first below the gauge. */
    public int rowY(int row) {
        // The seventh row's top is at 110, 14 above the buttons.
        return y + ROWS_TOP + row * ROW_STEP;
    }

    /** The x a readout row's text starts at. */
    public int textX() {
        return x + MARGIN;
    }

    /** The width a readout row's text may span. */
    public int textWidth() {
        return WIDTH - 2 * MARGIN;
    }

    /** The {x, y, width, height} of the scram button: half the inner width,
     * less the gap. */
    public int[] scramButton() {
        // (236 − 20 − 6) / 2 = 105, so the two buttons and the gap fill the 216-wide interior
        // exactly.
        int width = (WIDTH - 2 * MARGIN - BUTTON_GAP) / 2;
        return new int[]{x + MARGIN, y + BUTTON_TOP, width, BUTTON_HEIGHT};
    }

    /** The hatch button, beside the scram button. */
    public int[] hatchButton() {
        int[] scram = scramButton();
        return new int[]{scram[0] + scram[2] + BUTTON_GAP, scram[1], scram[2], BUTTON_HEIGHT};
    }
}
