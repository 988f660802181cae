package uk.co.quaronix.aerowarptics.client.screen;

import java.util.List;

/// The cradle panel and the cradle menu are two pictures of the same machine, so they read as
/// one only if every slot sits on the same pixel in both. Each keeps its own findings and
/// sequencing, and the geometry is stated once, here.
///
/// These are the cradle's own figures, not the gateway's and not generic chrome: keeping them
/// here is what stops the two pictures drifting apart.
public final class CradleLayout {
    /// The panel, with the player's own slots below it.
    public static final int WIDTH = 320;
    /**
     * Hotbar wells end at 212 + 18 = 230, leaving six pixels of frame below.
     */
    public static final int HEIGHT = 236;

    /**
     * A 16-pixel item plus a one-pixel border on each side, which is what well builds.
     */
    public static final int SLOT = 18;

    // The altar slots.
    public static final int ARMS_X = 51;
    public static final int ARMS_Y = 52;
    public static final int CUP_X = 51;
    public static final int CUP_Y = 90;
    public static final int OUT_X = 51;
    public static final int OUT_Y = 118;

    // The inventory rows, and the hotbar under them, measured from the panel's top so the
    // menu does not have to re-derive them.
    public static final int INVENTORY_X = 8;
    /**
     * Three rows of 18 run from 154 to 208. The hotbar at 212 leaves a four-pixel gap.
     */
    public static final int INVENTORY_Y = 154;
    public static final int HOTBAR_Y = 212;

    private CradleLayout() {
    }

    /// Every rectangle of the panel, in panel-space.
    public record Panel(
            AWLayout.Rect header,
            AWLayout.Rect altar,
            AWLayout.Rect dial,
            AWLayout.Rect progress,
            AWLayout.Rect status,
            AWLayout.Rect readouts,
            AWLayout.Rect essence,
            AWLayout.Rect speed,
            AWLayout.Rect lean,
            AWLayout.Rect figures,
            AWLayout.Rect inventory,
            AWLayout.Rect start,
            AWLayout.Rect preview,
            List<AWLayout.Rect> offerings
    ) {
        /// Every top-level pane, without the gauges and offering slots nested inside them.
        public List<AWLayout.Rect> regions() {
            // Leaves out essence, speed, lean and figures, which lie inside readouts, and the
            // offerings, which lie inside altar.
            return List.of(header, altar, dial, progress, status, readouts, inventory, start, preview);
        }
    }

    public static Panel panel() {
        final AWLayout.Rect header = new AWLayout.Rect(0, 0, WIDTH, 18);

        // The altar owns the whole left column.
        final AWLayout.Rect altar = new AWLayout.Rect(8, 22, 104, 118);

        // The centre column carries equal-width registers, because a gauge and a bar beside
        // one another only read as a pair when they start and stop on the same line.
        final AWLayout.Rect dial = new AWLayout.Rect(118, 22, 102, 64);
        // Four pixels under the dial (22 + 64 = 86). Status follows at 90 + 10 + 4 = 104 and ends
        // at 140, level with the altar and the readouts.
        final AWLayout.Rect progress = new AWLayout.Rect(118, 90, 102, 10);
        final AWLayout.Rect status = new AWLayout.Rect(118, 104, 102, 36);

        // The right hand readouts hold the three gauges.
        final AWLayout.Rect readouts = new AWLayout.Rect(226, 22, 86, 118);
        final AWLayout.Rect essence = new AWLayout.Rect(232, 36, 12, 60);
        final AWLayout.Rect speed = new AWLayout.Rect(260, 36, 12, 60);
        final AWLayout.Rect lean = new AWLayout.Rect(276, 44, 32, 32);

        // The figures own their own pane, so no text is ever asked to fit beside something
        // else.
        final AWLayout.Rect figures = new AWLayout.Rect(230, 103, 80, 34);

        // One pixel outside INVENTORY_X/Y, so it frames the first well. Width 162 is nine slots of
        // 18. Its bottom, 153 + 76 = 229, meets the hotbar wells.
        final AWLayout.Rect inventory = new AWLayout.Rect(7, 153, 162, 76);
        final AWLayout.Rect start = new AWLayout.Rect(182, 156, 130, 24);
        final AWLayout.Rect preview = new AWLayout.Rect(182, 184, 130, 44);

        // Two columns of four offering slots, on either side of the altar.
        final List<AWLayout.Rect> offerings = List.of(
                new AWLayout.Rect(12, 30, 16, 16),
                new AWLayout.Rect(12, 54, 16, 16),
                new AWLayout.Rect(12, 78, 16, 16),
                new AWLayout.Rect(12, 102, 16, 16),
                new AWLayout.Rect(92, 30, 16, 16),
                new AWLayout.Rect(92, 54, 16, 16),
                new AWLayout.Rect(92, 78, 16, 16),
                new AWLayout.Rect(92, 102, 16, 16)
        );
        return new Panel(header, altar, dial, progress, status, readouts, essence, speed, lean, figures, inventory,
                start, preview, offerings);
    }

    /// The slot-sized well framing an item drawn at `itemX`, `itemY`.
    public static AWLayout.Rect well(int itemX, int itemY) {
        // An item at (51, 52) sits in the well (50, 51, 18, 18).
        return new AWLayout.Rect(itemX - 1, itemY - 1, CradleLayout.SLOT, CradleLayout.SLOT);
    }
}
