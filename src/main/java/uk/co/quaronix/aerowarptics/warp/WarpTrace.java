/*
 * Logs a ship's dimension crossing to the crossing trace channel, with part and bearing counts and
 * elapsed microseconds.
 */
package uk.co.quaronix.aerowarptics.warp;

import java.util.UUID;

import uk.co.quaronix.aerowarptics.trace.Trace;

/** Trace lines for warps. */
public final class WarpTrace {
    private WarpTrace() {}

    public static void crossDimension(UUID ship, String from, String to, int parts, int bearings, long micros) {
        // Each {} is filled in order by the arguments after the message.
        Trace.log(Trace.CROSSING, "ship {} crossed {} -> {} with {} part(s), {} bearing(s) in {} us",
                ship, from, to, parts, bearings, micros);
    }
}
