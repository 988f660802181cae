package uk.co.quaronix.aerowarptics.client.screen;

import java.util.ArrayList;
import java.util.List;

import uk.co.quaronix.aerowarptics.client.screen.AWLayout.Rect;

/** Geometry for the ward's sidebar, docked on the right edge of the
 * screen. */
public final class WardLayout {
    /** How much of the screen the sidebar takes at most. */
    public static final int WIDTH = 160;
    /** The height of one content row, and of the save row. */
    public static final int ROW_HEIGHT = 20;
    /** The number of content rows. */
    public static final int ROWS = 6;
    /** The number of tabs. */
    public static final int TABS = 2;
    /** The height of one line of the name list. */
    public static final int NAME_HEIGHT = 12;
    /** The names visible at once. */
    public static final int NAMES_SHOWN = 5;
    /** The width of the add button beside the name box. */
    private static final int ADD_WIDTH = 34;

    private WardLayout() {
    }

    /**
     * The sidebar, given the screen. The title and close button sit at the
     * top, the tabs below them, then the content rows; the status box and
     * the save row are pinned to the bottom.
     *
     * @param frame     the panel itself
     * @param rows      the content rows, top to bottom
     * @param tabs      the tabs, split evenly over the content width
     * @param header    the title
     * @param close     the close button
     * @param status    the status box above the save row
     * @param save      the save button
     */
    public record Sidebar(Rect frame,
                          Rect header,
                          Rect close,
                          List<Rect> tabs,
                          List<Rect> rows,
                          Rect status,
                          Rect save) {
        /** The name box of the second row: all but the add button. */
        public Rect nameBox() {
            Rect row = rows.get(1);
            // Inset 2 and 16 high so it sits inside the 20-pixel row; 4 pixels are left between it
            // and the add button.
            return new Rect(row.x(), row.y() + 2, row.width() - ADD_WIDTH - 4, 16);
        }

        /** The add button of the second row, on its right. */
        public Rect add() {
            Rect row = rows.get(1);
            return new Rect(row.right() - ADD_WIDTH, row.y() + 2, ADD_WIDTH, 16);
        }

        /** The name list, spanning the third to the fifth row. */
        public Rect names() {
            Rect first = rows.get(2);
            Rect last = rows.get(4);
            // Runs from the third row's top to the fifth row's bottom, taking in the 2-pixel gaps
            // between rows: 3 × 20 + 2 × 2 = 64 high.
            return new Rect(first.x(), first.y(), first.width(), last.bottom() - first.y());
        }

        /** One of the list's {@link WardLayout#NAMES_SHOWN} lines. */
        public Rect name(int shown) {
            Rect names = names();
            // shown counts visible lines from 0, not names in the whole list. Five 12-high lines
            // after the 2-pixel inset take 62 of the list's 64.
            return new Rect(names.x() + 1, names.y() + 2 + shown * NAME_HEIGHT,
                    names.width() - 2, NAME_HEIGHT);
        }

        /** One line's strike button, on its right. */
        public Rect strike(int shown) {
            Rect line = name(shown);
            return new Rect(line.right() - NAME_HEIGHT, line.y(), NAME_HEIGHT, NAME_HEIGHT);
        }

        /** Every box of the sidebar but the frame. */
        public List<Rect> pieces() {
            List<Rect> all = new ArrayList<>();
            all.add(header);
            all.add(close);
            all.addAll(tabs);
            all.addAll(rows);
            all.add(status);
            all.add(save);
            return all;
        }
    }

    /** The sidebar for the given screen. */
    public static Sidebar sidebar(int screenWidth, int screenHeight) {
        return sidebar(screenWidth, screenHeight, TABS);
    }

    /** The sidebar for a given tab count. */
    static Sidebar sidebar(int screenWidth, int screenHeight, int tabCount) {
        // A screen narrower than WIDTH is filled entirely, with left at 0.
        int width = Math.min(WIDTH, screenWidth);
        int left = screenWidth - width;
        Rect frame = new Rect(left, 0, width, screenHeight);

        // An 8-pixel margin on each side: 160 wide gives 144 inside.
        int inner = width - 16;
        Rect close = new Rect(left + width - 8 - 46, 6, 46, 14);
        Rect header = new Rect(left + 8, 8, inner - close.width() - 4, 12);

        // The last tab takes whatever the even split leaves over.
        List<Rect> tabs = new ArrayList<>();
        // tabCount must be positive, or this divides by zero. With 144 inside and 5 tabs, each is
        // 28 and the last gets 32.
        int each = inner / tabCount;
        for (int i = 0; i < tabCount; i++) {
            int tabWidth = i == tabCount - 1 ? inner - each * (tabCount - 1) : each;
            tabs.add(new Rect(left + 8 + each * i, 26, tabWidth, 14));
        }

        List<Rect> rows = new ArrayList<>();
        for (int i = 0; i < ROWS; i++) {
            // Rows are 22 apart, 20 high with a 2-pixel gap. The first starts 6 below the tabs,
            // which end at 40.
            rows.add(new Rect(left + 8, 46 + i * 22, inner, ROW_HEIGHT));
        }

        // The save row is pinned to the bottom, with the status box above it.
        Rect save = new Rect(left + 8, screenHeight - 8 - ROW_HEIGHT, inner, ROW_HEIGHT);
        Rect status = new Rect(left + 8, save.y() - 4 - 30, inner, 30);
        // The record holds unmodifiable copies of the lists.
        return new Sidebar(frame, header, close, List.copyOf(tabs), List.copyOf(rows), status, save);
    }

    /** The camera distance for a radius, clamped between 24 and 600. */
    public static float cameraDistance(double radius) {
        // Radius 100 gives 250. Radii below about 5.8 give the floor of 24, and radii above about
        // 245.8 give the ceiling of 600.
        return (float) Math.max(24.0D, Math.min(600.0D, radius * 2.4D + 10.0D));
    }

    /** A scroll offset clamped to its names, so a name's removal never
     * leaves the view scrolled past the end of what remains. */
    public static int clampScroll(int scroll, int names) {
        // With 8 names the scroll stops at 3. Five or fewer names, or a negative scroll, give 0.
        return Math.max(0, Math.min(scroll, Math.max(0, names - NAMES_SHOWN)));
    }

    /** The track bar of a slider row. */
    public static Rect sliderBar(Rect row) {
        return new Rect(row.x() + 3, row.y() + 12, row.width() - 6, 5);
    }
}
