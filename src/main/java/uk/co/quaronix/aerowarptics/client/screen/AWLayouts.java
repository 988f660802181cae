/*
 * Hands out the fixed boxes of three panels as records of AWLayout.Rect, each given relative to
 * the window's top-left corner, so a screen adds its guiLeft and guiTop before drawing or testing
 * a click. Each factory call builds fresh records, and the row counts come from dividing a list
 * box's height by AWLayout.ROW.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import uk.co.quaronix.aerowarptics.client.screen.AWLayout.Rect;

/** The fixed boxes of the coupler and network panels, in window pixels. */
public final class AWLayouts {
    private AWLayouts() {}

    /** The escort's station panel, 320 x 236. */
    public record Station(Rect header, Rect info, Rect list, Rect box, Rect detail, Rect take, Rect breakOff,
            Rect role, Rect rename) {}

    /** The flagship's fleet board, 320 x 236. */
    public record FleetBoard(Rect header, Rect info, Rect formation, Rect roster, Rect sound, Rect castOff, Rect fold,
            Rect role, Rect autoAccept, Rect beacon, Rect sharedRift, Rect rename) {
        /**
         * The roster is 104 pixels high, so with 13-pixel rows this gives 8; a part row at the
         * bottom is never counted.
         */
        public int rosterRows() {
            return AWLayout.visibleRows(roster);
        }
    }

    /** The warp-network panel, 244 x 236. */
    public record Network(Rect header, Rect name, Rect add, Rect addButton, Rect remove, Rect leave, Rect list, Rect info) {
        /**
         * The list is 104 high, so 8 rows show; growing it by less than 13 pixels adds no row.
         */
        public int visibleRows() {
            return AWLayout.visibleRows(list);
        }
    }

    /**
     * The arguments bind by position to the record's components and all are Rect, so reordering
     * two lines swaps those boxes without any error; here box lies inside the list's span, 24 to
     * 156 within 10 to 170, and detail starts just past it at 178.
     */
    public static Station station() {
        return new Station(
                new Rect(10, 8, 300, 28),
                new Rect(10, 214, 300, 12),
                new Rect(10, 42, 160, 132),
                new Rect(24, 42, 132, 132),
                new Rect(178, 42, 132, 132),
                new Rect(178, 180, 64, 16),
                new Rect(246, 180, 64, 16),
                new Rect(178, 198, 64, 14),
                new Rect(246, 198, 64, 14));
    }

    public static FleetBoard fleetBoard() {
        return new FleetBoard(
                new Rect(10, 8, 300, 28),
                new Rect(10, 214, 300, 12),
                new Rect(10, 42, 160, 128),
                new Rect(178, 42, 132, 104),
                new Rect(10, 176, 78, 16),
                new Rect(92, 176, 78, 16),
                new Rect(178, 152, 132, 16),
                new Rect(178, 172, 64, 16),
                new Rect(10, 196, 78, 14),
                new Rect(92, 196, 78, 14),
                new Rect(178, 194, 64, 16),
                new Rect(246, 172, 64, 16));
    }

    public static Network network() {
        return new Network(
                new Rect(10, 8, 224, 28),
                new Rect(10, 42, 224, 18),
                new Rect(10, 66, 160, 18),
                new Rect(174, 66, 60, 18),
                new Rect(10, 196, 108, 18),
                new Rect(126, 196, 108, 18),
                new Rect(10, 90, 224, 104),
                new Rect(10, 218, 224, 10));
    }
}
