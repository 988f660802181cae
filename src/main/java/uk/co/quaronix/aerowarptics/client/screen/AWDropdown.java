/*
 * Geometry for a dropdown list of 12 px rows with at most 6 shown at once. It covers the list's
 * rectangle below its box, scroll offsets clamped to the option count, and turning a pointer
 * position into an option index, with -1 for a miss.
 */
package uk.co.quaronix.aerowarptics.client.screen;

public final class AWDropdown {

    public static final int ROW = 12;

    public static final int MAX_ROWS = 6;

    private AWDropdown() {
    }

    public static int visibleRows(int options) {
        return Math.max(0, Math.min(MAX_ROWS, options));
    }

    public static AWLayout.Rect list(AWLayout.Rect box, int options) {
        // The list starts 1 px below the box. Its height adds 4 px of padding, so 3 options give
        // 3·12+4 = 40.
        return new AWLayout.Rect(box.x(), box.bottom() + 1, box.width(), visibleRows(options) * ROW + 4);
    }

    public static int clampScroll(int scroll, int options) {
        // Keeps the scroll in 0..options−6. For example, 10 options allow 0 to 4, and 6 or fewer
        // allow only 0.
        return Math.max(0, Math.min(Math.max(0, options - MAX_ROWS), scroll));
    }

    public static int scrollToShow(int selected, int options) {
        // Scrolls so the selected option sits on the last visible row. Selecting 8 of 10 gives 3,
        // showing 3..8, while selecting 2 clamps to 0.
        return clampScroll(selected - MAX_ROWS + 1, options);
    }

    public static int optionAt(AWLayout.Rect list, double px, double py, int scroll, int options) {
        if (!list.contains(px, py)) {
            return -1;
        }
        // Removes the 2 px top padding before dividing by the row height. For example, py = y+29
        // gives floor(27/12) = 2.
        int row = (int) Math.floor((py - list.y() - 2.0) / ROW);
        if (row < 0 || row >= visibleRows(options)) {
            return -1;
        }
        int option = row + clampScroll(scroll, options);
        // If the scroll leaves a visible row past the last option, that row returns -1.
        return option < options ? option : -1;
    }
}
