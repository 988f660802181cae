package uk.co.quaronix.aerowarptics.plotter;

/**
 * How the plotter's effects look through the {@link PlotterState} timeline. Every function is a pure fraction of a
 * state and a tick count.
 */
public final class PlotterChoreography {

    /** Ticks for the charge effects to ramp in. */
    public static final int RAMP_TICKS = 12;
    /** Ticks of the opening burst. */
    public static final int BURST_TICKS = 7;
    /** Ticks the flash dies over. */
    public static final int FLASH_TICKS = 9;
    /** Ticks the shock wave runs. */
    public static final int SHOCK_TICKS = 28;
    /** Blocks the shock wave runs out to. */
    public static final double SHOCK_REACH = 6.0;
    /** Ticks the cracks take to open. */
    public static final int CRACK_TICKS = 30;
    /** Ticks the tethers take to appear after the burst. */
    public static final int TETHER_TICKS = 18;

    /** The star's size while reaching. */
    public static final double STAR = 0.3;

    private PlotterChoreography() {}

    /**
     * The beam's strength.
     */
    public static double beam(PlotterState state, double charged, double ticks) {
        // The switches cover every state with no default, so a new PlotterState fails to compile
        // until each one here handles it.
        return switch (state) {
            // Once ramped in, the beam shows at 0.2 even with no charge. The charge is clamped to
            // 0..1.
            case CHARGING -> ramp(ticks) * (0.2 + 0.8 * clamp(charged));
            case REACHING -> 1;
            case OPEN -> 1 - PlotterWorks.smooth(ticks / BURST_TICKS);
            case IDLE, CLOSING -> 0;
        };
    }

    /**
     * The star's size: growing with the charge, pulsing while reaching and swelling through the burst.
     */
    public static double star(PlotterState state, double charged, double ticks) {
        return switch (state) {
            // At full ramp, no charge gives 0.045 and a full charge gives STAR, 0.3.
            case CHARGING -> ramp(ticks) * STAR * (0.15 + 0.85 * Math.pow(clamp(charged), 1.5));
            case REACHING -> STAR * (1 + 0.12 * Math.sin(ticks * 0.7));
            // The star grows from 0.3 to 1.25 over the burst and stays there, since easeOut
            // clamps.
            case OPEN -> STAR + 0.95 * easeOut(ticks / BURST_TICKS);
            case IDLE, CLOSING -> 0;
        };
    }

    /**
     * How bright the star is, fading out over the burst.
     */
    public static double starGlow(PlotterState state, double charged, double ticks) {
        return switch (state) {
            case CHARGING -> ramp(ticks) * (0.4 + 0.6 * clamp(charged));
            case REACHING -> 1;
            // This reaches 0 at BURST_TICKS and the clamp holds it there afterward.
            case OPEN -> 1 - clamp(ticks / BURST_TICKS);
            case IDLE, CLOSING -> 0;
        };
    }

    /**
     * How strongly the gathering effect shows, fading out over the burst.
     */
    public static double gather(PlotterState state, double charged, double ticks) {
        return switch (state) {
            case CHARGING -> ramp(ticks) * (0.3 + 0.7 * clamp(charged));
            case REACHING -> 1;
            case OPEN -> 1 - clamp(ticks / BURST_TICKS);
            case IDLE, CLOSING -> 0;
        };
    }

    /** Ticks per full revolution of the gathering effect, shorter as the charge fills. */
    public static double gatherPeriod(double charged) {
        // A period of 36 ticks with no charge shortens to 12 at full charge.
        return 36 - 24 * clamp(charged);
    }

    /**
     * How far the cracks in the ground have opened.
     */
    public static double cracks(PlotterState state, double ticks) {
        return switch (state) {
            case CHARGING, IDLE, CLOSING -> 0;
            case REACHING -> PlotterWorks.smooth(ticks / CRACK_TICKS);
            case OPEN -> 1;
        };
    }

    /**
     * The glow inside the cracks.
     */
    public static double crackGlow(PlotterState state, double ticks) {
        return switch (state) {
            case CHARGING, IDLE, CLOSING -> 0;
            case REACHING -> 0.5 + 0.5 * PlotterWorks.smooth(ticks / CRACK_TICKS);
            case OPEN -> 1 - clamp(ticks / BURST_TICKS);
        };
    }

    /**
     * The burst's flash, decaying over {@link #FLASH_TICKS}.
     */
    public static double flash(PlotterState state, double ticks) {
        // The falloff is squared, so at tick 3 the flash is (2/3)² ≈ 0.44. It is 0 from tick 9 on.
        return state == PlotterState.OPEN ? Math.pow(1 - clamp(ticks / FLASH_TICKS), 2) : 0;
    }

    /**
     * The shock wave's radius, running out to {@link #SHOCK_REACH}; 0 means no wave is out.
     */
    public static double shock(PlotterState state, double ticks) {
        // The radius starts at 1, not 0, because 0 is reserved for no wave. It reads 0 again from
        // tick 28.
        return state == PlotterState.OPEN && ticks < SHOCK_TICKS
                ? 1 + (SHOCK_REACH - 1) * easeOut(ticks / SHOCK_TICKS) : 0;
    }

    /**
     * The shock wave's fading brightness.
     */
    public static double shockGlow(PlotterState state, double ticks) {
        return state == PlotterState.OPEN ? Math.pow(1 - clamp(ticks / SHOCK_TICKS), 1.5) : 0;
    }

    /**
     * How far the tethers show: fading in after the burst and out again while closing.
     */
    public static double tethers(PlotterState state, double ticks) {
        return switch (state) {
            case CHARGING, REACHING, IDLE -> 0;
            // The argument is negative during the burst, so tethers start after tick 7 and run
            // through tick 25.
            case OPEN -> PlotterWorks.smooth((ticks - BURST_TICKS) / TETHER_TICKS);
            // The fade out takes a fixed 20 ticks rather than a named constant.
            case CLOSING -> 1 - PlotterWorks.smooth(ticks / 20.0);
        };
    }

    /**
     * The chance of an arc in a frame.
     */
    public static double arcChance(PlotterState state, double charged) {
        return switch (state) {
            case CHARGING -> 0.04 + 0.3 * clamp(charged);
            case REACHING -> 0.45;
            case OPEN, IDLE, CLOSING -> 0;
        };
    }

    /**
     * A smooth ramp from 0 to 1 across {@link #RAMP_TICKS}.
     */
    private static double ramp(double ticks) {
        return PlotterWorks.smooth(ticks / RAMP_TICKS);
    }

    /**
     * Cubic ease-out: fast out, slow home.
     */
    private static double easeOut(double t) {
        double x = clamp(t);
        // For example, t = 0.5 gives 0.875.
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }
}
