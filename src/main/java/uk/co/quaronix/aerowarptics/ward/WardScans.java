package uk.co.quaronix.aerowarptics.ward;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.astrolabe.DestinationSurvey;
import uk.co.quaronix.aerowarptics.plotter.PlotterSurvey;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * The scan clause: resonance scans made blind over a field.
 *
 * <p>No reading is refused. Only the cells whose ground a field holds are
 * re-read, from the field's noise. Cells outside every field are copied
 * through byte for byte.
 *
 * <p>Noise comes from {@link WardRules#interference}, seeded by the world seed
 * and fixed per cell, so two scans of the same field come out defaced the
 * same way.
 */
public final class WardScans {

    /** The colours noise is drawn from. */
    private static final MapColor[] STATIC = {
            MapColor.COLOR_BLACK, MapColor.COLOR_PURPLE,
            MapColor.TERRACOTTA_PURPLE, MapColor.COLOR_MAGENTA
    };

    /** Near enough to flat ground that a scrambled cell still reads as ground. */
    private static final int RELIEF = 14;

    private WardScans() {}

    // ------------------------------------------------------------------
    // The resonance scan
    // ------------------------------------------------------------------

    public static DestinationSurvey probe(ServerLevel level, DestinationSurvey survey,
                                          @Nullable UUID who) {
        // An empty list means no ward scrambles for this observer, and the survey comes back as
        // the same instance.
        final List<WardField.Circle> fields = Wards.scrambling(level, who);
        if (fields.isEmpty()) return survey;

        // Each field that held at least one cell is listed once, in the order first met. The count
        // is logged and the list decides which wards pay the toll.
        final List<WardField.Circle> touched = new ArrayList<>();
        final DestinationSurvey out = scramble(survey, fields, seed(level), touched);
        if (!touched.isEmpty()) {
            Trace.log("ward", "{}'s sounding at {} read ground inside {} field(s): scrambled",
                    Trace.who(who), Trace.pos(survey.centre()), touched.size());
            // The toll is paid only when a cell actually fell inside a field. A scan taken beside
            // a field but clear of it costs nothing.
            Wards.scanned(level, touched);
        }
        return out;
    }

    /**
     * Deface the parts of a survey a field holds. Stepping through the grid the
     * way the survey built itself keeps the cells under the noise.
     */
    public static DestinationSurvey scramble(DestinationSurvey survey,
                                             List<WardField.Circle> fields, long seed,
                                             List<WardField.Circle> touched) {
        // Side length in cells: radius 64 and step 4 give 128 / 4 + 1 = 33, so 1089 cells. A step
        // of 0 is read as 1 rather than dividing by zero.
        final int size = 2 * survey.radius() / Math.max(1, survey.step()) + 1;
        if (survey.colours().length != size * size) {
            // Not the grid shape expected: leave it untouched rather than
            // scramble it by guesswork.
            return survey;
        }

        // Work on copies so the caller's arrays are never written, even when the original survey
        // is returned.
        final byte[] colours = survey.colours().clone();
        // Only the length of colours is checked. Relief must hold at least as many entries or the
        // loop below throws.
        final byte[] relief = survey.relief().clone();
        // The grid starts at the north-west corner, and cell (col, row) lies at origin + step *
        // (col, row).
        final int originX = survey.centre().getX() - survey.radius();
        final int originZ = survey.centre().getZ() - survey.radius();

        for (int row = 0; row < size; row++) {
            final int z = originZ + row * survey.step();
            for (int col = 0; col < size; col++) {
                final int x = originX + col * survey.step();
                final WardField.Circle field = holding(fields, x, z);
                if (field == null) continue;
                // Where fields overlap, the cell is charged to the first field in list order only.
                note(touched, field);

                final int i = row * size + col;
                colours[i] = noise(x, z, seed);
                // The bounds passed are a low of -14 and a span of 29, centred on flat ground.
                relief[i] = (byte) WardRules.interference(x, z, seed, -RELIEF, 2 * RELIEF + 1);
            }
        }
        // With no cell inside a field, the copies are dropped and the original survey is returned.
        return touched.isEmpty() ? survey
                : new DestinationSurvey(survey.radius(), survey.step(), survey.centre(),
                        survey.groundY(), colours, relief);
    }

    // ------------------------------------------------------------------
    // The plotting table
    // ------------------------------------------------------------------

    public static PlotterSurvey table(ServerLevel level, PlotterSurvey survey,
                                      @Nullable UUID who) {
        final List<WardField.Circle> fields = Wards.scrambling(level, who);
        if (fields.isEmpty()) return survey;

        final List<WardField.Circle> touched = new ArrayList<>();
        final PlotterSurvey out = scramble(survey, fields, seed(level), touched);
        if (!touched.isEmpty()) {
            Trace.log("ward",
                    "{}'s plotting table at ({}, {}) read ground inside {} field(s): scrambled",
                    Trace.who(who), survey.centreX(), survey.centreZ(), touched.size());
            Wards.scanned(level, touched);
        }
        return out;
    }

    /** The square spans the heights that were there, so the noise does too. */
    public static PlotterSurvey scramble(PlotterSurvey survey,
                                         List<WardField.Circle> fields, long seed,
                                         List<WardField.Circle> touched) {
        // There is no shape check here. Colours and heights must each hold size * size entries.
        final int size = survey.size();
        final byte[] colours = survey.colours().clone();
        final short[] heights = survey.heights().clone();

        final int[] span = survey.span();
        // A span of {60, 70} gives a low of 56 and a range of 19. A flat span of {64, 64} gives 60
        // and 9. The floor of 8 only takes effect when span[1] is below span[0] - 1.
        final int low = span[0] - 4;
        final int range = Math.max(8, span[1] - span[0] + 9);

        for (int row = 0; row < size; row++) {
            final int z = survey.worldZ(row);
            for (int col = 0; col < size; col++) {
                final int x = survey.worldX(col);
                final WardField.Circle field = holding(fields, x, z);
                if (field == null) continue;
                note(touched, field);

                final int i = row * size + col;
                colours[i] = noise(x, z, seed);
                heights[i] = (short) WardRules.interference(x, z, seed, low, range);
            }
        }
        return touched.isEmpty() ? survey
                : new PlotterSurvey(survey.centreX(), survey.centreZ(), survey.radius(),
                        survey.groundY(), colours, heights);
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    @Nullable
    private static WardField.Circle holding(List<WardField.Circle> fields, int x, int z) {
        for (WardField.Circle field : fields) {
            // A cell is tested at its centre, and the first field in list order that holds it
            // wins.
            if (field.contains(x + 0.5, z + 0.5)) return field;
        }
        return null;
    }

    private static void note(List<WardField.Circle> touched, WardField.Circle field) {
        // A linear check keeps the list free of duplicates, as judged by Circle.equals.
        if (!touched.contains(field)) touched.add(field);
    }

    private static byte noise(int x, int z, long seed) {
        // XORing the seed with its own constant draws colour separately from the height noise at
        // the same cell. The pick is split in two: pick / 4 chooses the colour and pick % 4 the
        // brightness. For example, 9 gives STATIC[2] at the second brightness.
        final int pick = WardRules.interference(x, z, seed ^ 0x9E37L, 0, STATIC.length * 4);
        return STATIC[pick / 4].getPackedId(MapColor.Brightness.values()[pick % 4]);
    }

    /**
     * "WARDS" as a world salt. A scan over a certain field scrambles the same
     * way every time.
     */
    private static long seed(ServerLevel level) {
        return level.getSeed() ^ 0x5741524453L;
    }
}
