package uk.co.quaronix.aerowarptics.trace;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;
import org.slf4j.helpers.MessageFormatter;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * Verbose server-side diagnostics. One config value ({@code debug.trace}) switches every gated line
 * on, read live. Every emission carries a {@code [category]} prefix.
 *
 * <p>{@link #log} is emitted on every call while enabled; {@link #changed} only when a subject's
 * rendered line differs from the one before.
 */
public final class Trace {
    // Category names, used as the bracketed log prefix.
    public static final String SESSION = "trace";
    public static final String DRIVE = "drive";
    public static final String COURSE = "course";
    public static final String ACCESS = "access";
    public static final String CLAIM = "claim";
    public static final String LAUNCH = "launch";
    public static final String ARRIVAL = "arrival";
    public static final String CREW = "crew";
    public static final String RESIDENCY = "residency";
    public static final String HOLD = "hold";
    public static final String CHART = "chart";
    public static final String ANCHOR = "anchor";
    public static final String NETWORK = "network";
    public static final String GATE = "gate";
    public static final String PROBE = "probe";
    public static final String FLEET = "fleet";
    public static final String BEACON = "beacon";
    public static final String STORM = "storm";
    public static final String DETECTOR = "detector";
    public static final String CROSSING = "crossing";
    public static final String SIPHON = "siphon";
    public static final String DRYRUN = "dryrun";
    public static final String RIFTING = "rifting";
    public static final String FOLD = "fold";
    public static final String COLLAPSE = "collapse";
    public static final String PLOTTER = "plotter";
    public static final String WARD = "ward";
    public static final String WELLHEAD = "wellhead";
    public static final String BERTH = "berth";
    public static final String RAIL = "rail";

    /**
     * Memory of the last line said per subject, so {@link #changed} only logs transitions.
     */
    private static final TraceMemo MEMO = new TraceMemo(1024);

    private Trace() {
    }

    /** Read live from the config, so a change takes effect without a restart. */
    public static boolean enabled() {
        // Always false until the server config spec has loaded.
        return AWConfig.SERVER_SPEC.isLoaded() && AWConfig.TRACE.get();
    }

    public static void log(String topic, String format, Object... args) {
        if (enabled()) {
            // topic is joined into the format, so it must not contain a {} placeholder.
            AeroWarptics.LOGGER.info("[" + topic + "] " + format, args);
        }
    }

    /** As {@link #log} but regardless of the debug switch. */
    public static void always(String topic, String format, Object... args) {
        AeroWarptics.LOGGER.info("[" + topic + "] " + format, args);
    }

    /** A WARN-level trace line — always logged regardless of the debug switch. */
    public static void warn(String topic, String format, Object... args) {
        AeroWarptics.LOGGER.warn("[" + topic + "] " + format, args);
    }

    // ---------------------------------------------------------------- settle-on-change

    /**
     * Lines describing something that SETTLES, emitted only when the formatted line differs from the
     * previous one for {@code subject}. A state that holds goes silent; the trace shows the transitions.
     */
    public static void changed(String subject, String topic, String format, Object... args) {
        if (!enabled()) {
            return;
        }

        // Rendering 'format' does not recurse.
        String line = MessageFormatter.arrayFormat(format, args).getMessage();

        // The memory is keyed by subject alone. Two topics using the same subject overwrite each
        // other's last line.
        if (MEMO.changed(subject, line)) {
            AeroWarptics.LOGGER.info("[{}] {}", topic, line);
        }
    }

    /**
     * Register the state as said WITHOUT saying it, so a later {@link #changed} with the same line
     * for {@code subject} stays silent.
     */
    public static void settled(String subject, String state) {
        if (enabled()) {
            // This is compared against the rendered line that changed would produce, so state must
            // be that exact text. While tracing is off nothing is remembered.
            MEMO.changed(subject, state);
        }
    }

    /** Forget every remembered state, so the next line for each subject is unconditional. */
    static void resetMemory() {
        // Called when a trace session starts.
        MEMO.clear();
    }

    // ---------------------------------------------------------------- formatting vocabulary

    /** A player on a trace line: the online name, else the UUID, or {@code nobody} for {@code null}. */
    public static String who(@Nullable UUID player) {
        if (player == null) {
            return "nobody";
        }

        // The name lookup needs a running server and an online player. Otherwise the UUID text is
        // used.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(player);

        return online != null
                ? online.getGameProfile().getName()
                : player.toString();
    }

    public static String who(@Nullable Player player) {
        return player == null ? "nobody" : player.getGameProfile().getName();
    }

    /** A scalar at two decimals. */
    public static String num(double value) {
        // Locale.ROOT keeps '.' as the decimal point whatever the default locale is. For example,
        // 3.14159 gives "3.14".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Whole blocks of range, or {@code unlimited}. */
    public static String blocks(double value) {
        // Only infinity reads as unlimited, and NaN prints as "NaN". For example, 12.5 gives "13".
        return Double.isInfinite(value) ? "unlimited" : String.format(Locale.ROOT, "%.0f", value);
    }

    /** A {@code 0..1} ratio as a percentage, locale-pinned. */
    public static String percent(double fraction) {
        // For example, 0.125 gives "12.5%". The %% is a literal percent sign.
        return String.format(Locale.ROOT, "%.1f%%", fraction * 100.0);
    }

    /** A vector at two decimals: {@code (x, y, z)}. */
    public static String vec(@Nullable Vector3dc v) {
        return v == null ? "-" : String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x(), v.y(), v.z());
    }

    public static String vec(@Nullable Vec3 v) {
        return v == null ? "-" : String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    public static String pos(@Nullable BlockPos pos) {
        return pos == null ? "-" : String.format(Locale.ROOT, "(%d, %d, %d)", pos.getX(), pos.getY(), pos.getZ());
    }
}
