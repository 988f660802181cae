package uk.co.quaronix.aerowarptics.client.screen;

/** A pixel pen built on one filled-box primitive, so a diagram can be drawn anywhere a fill goes. */
@FunctionalInterface
public interface AWDraw {
    /** Fills the half-open box from (x0, y0) to (x1, y1). */
    void fill(int x0, int y0, int x1, int y1, int argb);

    default void hLine(int x, int y, int length, int argb) {
        fill(x, y, x + length, y + 1, argb);
    }

    default void vLine(int x, int y, int length, int argb) {
        fill(x, y, x + 1, y + length, argb);
    }

    /** A one-pixel line between two points, both ends included. */
    default void line(int x0, int y0, int x1, int y1, int argb) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int x = steps == 0 ? x0 : x0 + Math.round((x1 - x0) * (float) i / steps);
            int y = steps == 0 ? y0 : y0 + Math.round((y1 - y0) * (float) i / steps);
            fill(x, y, x + 1, y + 1, argb);
        }
    }

    /** The one-pixel border of a w x h box. */
    default void outline(int x, int y, int w, int h, int argb) {
        hLine(x, y, w, argb);
        hLine(x, y + h - 1, w, argb);
        vLine(x, y + 1, h - 2, argb);
        vLine(x + w - 1, y + 1, h - 2, argb);
    }

    default void circle(int cx, int cy, int r, int argb) {
        arc(cx, cy, r, 0f, 1f, argb);
    }

    /** A filled disc, row by row. */
    default void disc(int cx, int cy, int r, int argb) {
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            hLine(cx - half, cy + dy, half * 2 + 1, argb);
        }
    }

    /** Part of a circle, from and to as fractions of a turn, clockwise from straight up. */
    default void arc(int cx, int cy, int r, float from, float to, int argb) {
        int steps = Math.max(12, Math.abs(r) * 8);
        int px = Integer.MIN_VALUE;
        int py = Integer.MIN_VALUE;
        for (int i = 0; i <= steps; i++) {
            double a = (from + (to - from) * i / (double) steps) * Math.PI * 2.0;
            int x = cx + (int) Math.round(Math.sin(a) * r);
            int y = cy - (int) Math.round(Math.cos(a) * r);
            if (x == px && y == py) continue;
            fill(x, y, x + 1, y + 1, argb);
            px = x;
            py = y;
        }
    }

    /** A solid arrowhead with its tip at (x, y), pointing right or left. */
    default void triangle(int x, int y, int size, boolean right, int argb) {
        for (int i = 0; i < size; i++) {
            int col = right ? x - i : x + i;
            vLine(col, y - i, i * 2 + 1, argb);
        }
    }
}
