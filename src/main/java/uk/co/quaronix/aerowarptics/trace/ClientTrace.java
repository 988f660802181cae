package uk.co.quaronix.aerowarptics.trace;

import org.slf4j.helpers.MessageFormatter;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * Verbose client-side diagnostics for the rendering and input layers.
 *
 * <p>On when the client's own trace config is set, or when the server reports that it is tracing.
 * Every client line carries its {@code [client:...]} tag.
 *
 * <p>Two emitters: {@link #log} for every call while enabled, and {@link #changed} for states,
 * which are only logged when their rendered text {@linkplain TraceMemo moved}.
 */
public final class ClientTrace {

    /** Category names, used as the bracketed log prefix. */
    public static final String CUE = "cue";
    public static final String FOLD = "fold";
    public static final String FEEDBACK = "feedback";
    public static final String DRAW = "draw";
    public static final String FLEET = "fleet";
    public static final String STORM = "storm";
    public static final String WARD = "ward";
    public static final String RAIL = "rail";
    public static final String SESSION = "session";

    private static final TraceMemo MEMO = new TraceMemo(512);

    /**
     * Volatile, so a write is seen by any thread that reads enabled().
     */
    private static volatile boolean serverTracing;

    private ClientTrace() {
    }

    public static boolean enabled() {
        // Either source is enough. The client config is read only once its spec is loaded, so
        // before that only the server's flag counts.
        return serverTracing
                || AWConfig.CLIENT_SPEC.isLoaded() && AWConfig.CLIENT_TRACE.get();
    }

    /**
     * Records whether the server is tracing. Clearing the memory on the off→on edge means the first
     * state of a watched stretch is always logged.
     */
    public static void serverTracing(boolean tracing) {
        // The edge is taken on the combined state. If the client config was already on, the server
        // starting to trace keeps the memory.
        boolean was = enabled();
        serverTracing = tracing;
        if (!was && enabled()) {
            MEMO.clear();
        }
    }

    public static void log(String topic, String format, Object... args) {
        if (enabled()) {
            // topic becomes part of the format, so it must not contain a {} placeholder.
            AeroWarptics.LOGGER.info("[client:" + topic + "] " + format, args);
        }
    }

    /** As {@link #log} but regardless of the debug switch. */
    public static void always(String topic, String format, Object... args) {
        AeroWarptics.LOGGER.info("[client:" + topic + "] " + format, args);
    }

    /**
     * Lines describing something that settles, gated on the switch AND on the rendered text changing
     * for {@code subject}.
     */
    public static void changed(String subject, String topic, String format, Object... args) {
        if (!enabled()) {
            return;
        }

        // Rendering 'format' does not recurse.
        String line = MessageFormatter.arrayFormat(format, args).getMessage();

        if (MEMO.changed(subject, line)) {
            AeroWarptics.LOGGER.info("[client:{}] {}", topic, line);
        }
    }
}
