/*
 * Pure geometry: constants and two factories that build rectangles for the plotter interface.
 * panel gives a fixed WIDTH × HEIGHT layout in window-relative coordinates. sidebar gives a strip
 * docked at the right screen edge, in screen coordinates. Both return records whose lists are
 * copied into unmodifiable lists. pieces() gathers most rectangles into a new list: Sidebar's
 * leaves out frame and back, and Panel's leaves out tabButtons and footer.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import java.util.ArrayList;
import java.util.List;

public final class PlotterLayout {

    public static final int WIDTH = 396;
    public static final int HEIGHT = 256;
    public static final int ROWS = 7;
    public static final int ROW_HEIGHT = 20;
    public static final int SIDEBAR_WIDTH = 160;
    public static final int SIDEBAR_ROWS = 6;
    public static final int SIDEBAR_TABS = 4;

    private PlotterLayout() {}

    public record Sidebar(
            AWLayout.Rect frame,
            AWLayout.Rect header,
            AWLayout.Rect back,
            List<AWLayout.Rect> tabs,
            List<AWLayout.Rect> rows,
            AWLayout.Rect status,
            AWLayout.Rect engage) {

        public List<AWLayout.Rect> pieces() {
            List<AWLayout.Rect> all = new ArrayList<>();
            all.add(header);
            all.addAll(tabs);
            all.addAll(rows);
            all.add(status);
            all.add(engage);
            return all;
        }
    }

    // The sidebar hugs the right edge of the screen.
    public static Sidebar sidebar(int screenWidth, int screenHeight) {
        // On screens narrower than SIDEBAR_WIDTH the sidebar takes the full width and left becomes
        // 0.
        int width = Math.min(SIDEBAR_WIDTH, screenWidth);
        int left = screenWidth - width;
        AWLayout.Rect frame = new AWLayout.Rect(left, 0, width, screenHeight);
        // 8 px margin on each side.
        int inner = width - 16;

        // The back button is right-aligned and the header fills what is left, less a 4 px gap. At
        // width 160: inner is 144, back starts at left + 106, header width is 94.
        AWLayout.Rect back = new AWLayout.Rect(left + width - 8 - 46, 6, 46, 14);
        AWLayout.Rect header = new AWLayout.Rect(left + 8, 8, inner - back.width() - 4, 12);

        List<AWLayout.Rect> tabs = new ArrayList<>();
        int each = inner / SIDEBAR_TABS;
        for (int i = 0; i < SIDEBAR_TABS; i++) {
            // The last tab takes the remainder. With inner 142: each is 35, the last tab is 37.
            int tabWidth = i == SIDEBAR_TABS - 1 ? inner - each * (SIDEBAR_TABS - 1) : each;
            tabs.add(new AWLayout.Rect(left + 8 + each * i, 26, tabWidth, 14));
        }

        List<AWLayout.Rect> rows = new ArrayList<>();
        for (int i = 0; i < SIDEBAR_ROWS; i++) {
            // Rows are 20 high on a 22 px pitch: y = 46, 68, …, 156.
            rows.add(new AWLayout.Rect(left + 8, 46 + i * 22, inner, 20));
        }

        // The engage button is pinned 8 px above the bottom. The 30-high status box sits 4 px
        // above it.
        AWLayout.Rect engage = new AWLayout.Rect(left + 8, screenHeight - 8 - 20, inner, 20);
        AWLayout.Rect status = new AWLayout.Rect(left + 8, engage.y() - 4 - 30, inner, 30);
        return new Sidebar(frame, header, back, List.copyOf(tabs), List.copyOf(rows), status, engage);
    }

    public record Panel(
            AWLayout.Rect header,
            AWLayout.Rect view,
            AWLayout.Rect tabs,
            List<AWLayout.Rect> tabButtons,
            List<AWLayout.Rect> rows,
            AWLayout.Rect footer,
            AWLayout.Rect readouts,
            AWLayout.Rect engage) {

        public List<AWLayout.Rect> pieces() {
            List<AWLayout.Rect> all = new ArrayList<>();
            all.add(header);
            all.add(view);
            all.add(tabs);
            all.addAll(rows);
            all.add(readouts);
            all.add(engage);
            return all;
        }
    }

    public static Panel panel() {
        AWLayout.Rect header = new AWLayout.Rect(12, 8, WIDTH - 24, 14);

        AWLayout.Rect view = new AWLayout.Rect(12, 26, 238, 176);

        // The right column runs from 8 px past the view to 12 px short of the panel edge.
        int columnX = view.right() + 8;
        int columnWidth = WIDTH - 12 - columnX;

        AWLayout.Rect tabs = new AWLayout.Rect(columnX, 26, columnWidth, 14);
        List<AWLayout.Rect> tabButtons = new ArrayList<>();
        int tabWidth = columnWidth / 3;
        for (int i = 0; i < 3; i++) {
            // The third tab button absorbs the remainder of the integer division.
            int width = i == 2 ? columnWidth - tabWidth * 2 : tabWidth;
            tabButtons.add(new AWLayout.Rect(columnX + tabWidth * i, 26, width, 14));
        }

        List<AWLayout.Rect> rows = new ArrayList<>();
        // Rows start 4 px below the tab strip.
        int top = tabs.bottom() + 4;
        for (int i = 0; i < ROWS; i++) {
            rows.add(new AWLayout.Rect(columnX, top + i * 22, columnWidth, ROW_HEIGHT));
        }

        // The footer fills the space under the view, 6 px below it, leaving a 10 px bottom margin.
        AWLayout.Rect footer = new AWLayout.Rect(12, view.bottom() + 6, WIDTH - 24, HEIGHT - view.bottom() - 6 - 10);
        AWLayout.Rect engage = new AWLayout.Rect(footer.right() - 86, footer.y() + 6, 86, 22);
        // Readouts take the footer width left of the 86 × 22 engage button, minus an 8 px gap.
        AWLayout.Rect readouts = new AWLayout.Rect(footer.x(), footer.y(), footer.width() - engage.width() - 8, footer.height());

        return new Panel(header, view, tabs, List.copyOf(tabButtons), List.copyOf(rows), footer, readouts, engage);
    }
}
