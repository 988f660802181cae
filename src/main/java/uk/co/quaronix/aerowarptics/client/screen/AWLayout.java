package uk.co.quaronix.aerowarptics.client.screen;

/** Boxes and placement rules shared by the panels. */
public final class AWLayout {
    /** The pitch of one list row. */
    public static final int ROW = 13;

    private AWLayout() {}

    /** A box in window or screen pixels. */
    public record Rect(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        public int centreX() {
            return x + width / 2;
        }

        public int centreY() {
            return y + height / 2;
        }

        public boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /** How many whole rows a list box shows. */
    public static int visibleRows(Rect list) {
        return Math.max(0, list.height() / ROW);
    }

    /**
     * Where a window goes on one axis: where it already is when it fits, else pinned to the start
     * so its top or left edge stays on screen.
     */
    public static int anchorWindow(int screen, int window, int current) {
        if (window >= screen) return 0;
        return Math.max(0, Math.min(current, screen - window));
    }
}
