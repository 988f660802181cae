/*
 * Checks the trace switch end to end. A chat command turns debug.trace on, and the next tick's
 * standard-error output must hold both the server report and the client's echo. A quiet stretch
 * must not repeat that report, and setting the value off must log the stop. Output is caught by
 * swapping System.err around each step.
 */
package uk.co.quaronix.aerowarptics.trace;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import uk.co.quaronix.aerowarptics.AWConfig;

/** The debug.trace switch: turned on by command, the server writes its report and clients trace along; the session follows the setting off. */
class TraceReportTest {
    private final Game game = Game.start();

    /** What the mod logs while {@code ticks} game ticks run. */
    private String logged(Runnable change, int ticks) {
        // System.err is swapped for a stream into memory and put back in the finally block, so a
        // throwing change or tick still restores it; the text returned is only what was written in
        // between.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            change.run();
            game.tick(ticks);
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void turningTraceOnWritesTheReportAndSwitchingTheSettingOffStopsIt() {
        try {
            Console.drain();
            String on = logged(() -> game.command("/aerowarptics trace on"), 1);
            assertTrue(Console.drain().contains("[chat] Tracing on: the report is in the server log"));
            assertTrue(AWConfig.TRACE.get());
            assertTrue(on.contains("==== AeroWarptics trace started: switched on by "), on);
            assertTrue(on.contains("versions: aerowarptics 0.1.0, minecraft"), on);
            assertTrue(on.contains("server debug.trace = true"), on);
            assertTrue(ClientTrace.enabled(), "the client traces along with the server");
            assertTrue(on.contains("==== AeroWarptics client trace: the server is tracing ===="), on);

            String quiet = logged(() -> { }, 5);
            assertFalse(quiet.contains("trace started"), "the report is written once per switch-on");

            String off = logged(() -> AWConfig.TRACE.set(false), 1);
            assertTrue(off.contains("==== AeroWarptics trace stopped: debug.trace was switched off ===="), off);
            assertFalse(ClientTrace.enabled());
        } finally {
            // Whatever the assertions did, the setting is forced off and one tick run, so the
            // switch-off is handled before the next test.
            AWConfig.TRACE.set(false);
            game.tick();
        }
    }
}
