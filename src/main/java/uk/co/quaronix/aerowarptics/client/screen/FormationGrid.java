package uk.co.quaronix.aerowarptics.client.screen;

/// The vessel drawn in plan, because a player arranges a fleet by looking down on it and that
/// is the view that tells the truth about gaps.
///
/// Reach is fitted upward to the next multiple of 16 rather than shown exactly, and never
/// below the minimum reach.
public final class FormationGrid {
    /// The smallest reach the grid will show.
    public static final double MIN_REACH = 32.0;

    /// The fitted reach's resolution.
    public static final double STEP = 16.0;

    /// Breathing room between the longest slot and the edge, so a ship does not sit flush
    /// against the frame.
    public static final int MARGIN = 6;

    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final double reach;

    public FormationGrid(int left, int top, int width, int height, double reach) {
        this.left = left;
        this.top = top;
        // A zero or negative size is lifted to 1, so centres and clamps stay ordered.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.reach = fit(reach);
    }

    /// The supplied reach rounded upward to a whole step. NaN and infinite values fall back to
    /// the minimum because they are not coordinates anyone can draw around.
    public static double fit(double reach) {
        final double safe = Double.isFinite(reach) ? Math.max(MIN_REACH, reach) : MIN_REACH;
        // 10 gives 32, 40 gives 48, 48 stays 48, and NaN gives 32.
        return Math.ceil(safe / STEP) * STEP;
    }

    public double reach() {
        return reach;
    }

    /// Pixels per block, so the fitted reach fills half the shorter side less the margin.
    public double scale() {
        // A 200 × 120 grid gives 60 − 6 = 54 pixels. With a reach of 48 that is 1.125 pixels per
        // block. The floor of 1 keeps a tiny grid's scale positive.
        final int half = Math.min(width, height) / 2 - MARGIN;
        return Math.max(1, half) / reach;
    }

    public double centreX() {
        return left + width / 2.0;
    }

    public double centreY() {
        return top + height / 2.0;
    }

    /// World to pixel: `right` reaches the right edge and `ahead` the top, because the plan
    /// keeps its forward axis pointing up.
    public double x(double right) {
        return centreX() + right * scale();
    }

    public double y(double ahead) {
        return centreY() - ahead * scale();
    }

    /// Pixel to world, for the drag that turns a dropped dot into a slot centre.
    public double right(double px) {
        return (px - centreX()) / scale();
    }

    public double ahead(double py) {
        return (centreY() - py) / scale();
    }

    /// The slot whose square holds the pointer, or -1 with none near enough to grab.
    ///
    /// Acceptance is an axis-square rather than a circle, so the hit area contains a ship drawn
    /// as a square; among several candidates the nearest wins.
    public static int pick(double[] xs, double[] ys, double px, double py, double half) {
        int best = -1;
        double nearest = Double.POSITIVE_INFINITY;

        // Only as many slots as the shorter array holds are considered.
        for (int i = 0; i < Math.min(xs.length, ys.length); i++) {
            final double dx = Math.abs(xs[i] - px);
            final double dy = Math.abs(ys[i] - py);

            // Strict <, so on an exact tie the lower index keeps the pick.
            if (dx <= half && dy <= half && dx * dx + dy * dy < nearest) {
                nearest = dx * dx + dy * dy;
                best = i;
            }
        }
        return best;
    }

    /// True when a point is over the drawing area at all — whether a drag that slides off the
    /// edge should hold the dot there or let it fall.
    public boolean contains(double px, double py) {
        // Inclusive bounds match clampX/clampY, so a clamped point always counts as contained.
        return px >= left + MARGIN && px <= left + width - MARGIN
                && py >= top + MARGIN && py <= top + height - MARGIN;
    }

    /// Pull a pixel back inside the drawing area, so a dot dragged past the edge parks
    /// against the rim instead of vanishing.
    public double clampX(double px) {
        return Math.max(left + MARGIN, Math.min(left + width - MARGIN, px));
    }

    public double clampY(double py) {
        return Math.max(top + MARGIN, Math.min(top + height - MARGIN, py));
    }
}
