package uk.co.quaronix.aerowarptics.wellhead;

/**
 * The pure numbers behind the wellhead's rendering and client animations: ring
 * turning, the fall and entry paths, the tear's scale, and the strain-driven
 * tremble, arcs, glow and alarm.
 */
public final class WellheadWorks {

    public static final double CLEARANCE = 0.05;

    /** The length of the fall, in ticks. */
    public static final int FALL_TICKS = 30;

    /** Degrees of ring turn per degree of rotation. */
    private static final double GEARING = 0.25;

    /** The most a ring turns in one tick, in degrees. */
    private static final double MOST_PER_TICK = 14.0;

    /** Each ring's gear ratio, by ring index. */
    private static final double[] RATIOS = { 1.0, -1.7, 2.6 };

    /** The breath's amplitude. */
    public static final double BREATH = 0.06;

    /** The breath's period, in ticks. */
    public static final double BREATH_TICKS = 80.0;

    /** The glow colour at low strain. */
    public static final int CALM_GLOW = 0x9a5cf0;

    /** The glow colour at mid strain. */
    public static final int TEARING_GLOW = 0xffa040;

    /** The glow colour at high strain. */
    public static final int CRITICAL_GLOW = 0xff2a2a;

    /** The divisor capping the tear's scale against the chamber's half-size. */
    public static final double FULL_TEAR = 1.15;

    /** The length of the entry, in ticks. */
    public static final int ENTER_TICKS = 10;

    private WellheadWorks() {
    }

    /** The chamber's half-size for {@code radius}: half a block inside the shell, at least 0.5. */
    public static double chamber(int radius) {
        // Radius 1 gives 0.5 (the floor and the formula agree), 2 gives 1.5, 3 gives 2.5.
        return Math.max(0.5, radius - 0.5);
    }

    /** The tear's base scale for {@code radius}, clamped to 1-3. */
    public static double tearSize(int radius) {
        return switch (Math.max(1, Math.min(3, radius))) {
            case 1 -> 1.00;
            case 2 -> 1.25;
            default -> 1.90;
        };
    }

    /**
     * The tear's base scale times {@code swell}; from radius 2 up it is capped at
     * the chamber's half-size over {@link #FULL_TEAR}.
     */
    public static double tearScale(int radius, double swell) {
        double scale = tearSize(radius) * swell;
        // Radius 1 is never capped. For radius 2 the cap is 1.5 / 1.15 ≈ 1.30, which swell reaches
        // above about 1.04. For radius 3 the cap is about 2.17, reached above about 1.14.
        if (radius < 2) {
            return scale;
        }
        return Math.min(scale, chamber(radius) / FULL_TEAR);
    }

    /** A ring: its radius and half-thickness, in blocks. */
    public record Ring(double radius, double half) {

        /** The ring's furthest reach: its radius plus the half-thickness's diagonal. */
        public double sweep() {
            // Ring (2.20, 0.12) sweeps to about 2.37.
            return radius + half * Math.sqrt(2.0);
        }
    }

    /** The rings of a {@code radius} well (clamped to 1-3) - one, two or three of them. */
    public static Ring[] rings(int radius) {
        return switch (Math.max(1, Math.min(3, radius))) {
            case 1 -> new Ring[] {
                    new Ring(0.36, 0.045)
            };
            case 2 -> new Ring[] {
                    new Ring(1.26, 0.09),
                    new Ring(0.92, 0.07)
            };
            default -> new Ring[] {
                    new Ring(2.20, 0.12),
                    new Ring(1.74, 0.10),
                    new Ring(1.30, 0.08)
            };
        };
    }

    /** Ring {@code ring}'s gear ratio, the index wrapping around. */
    public static double ratio(int ring) {
        // floorMod also wraps negative indices: -1 gives 2.6. The alternating signs turn
        // neighbouring rings opposite ways.
        return RATIOS[Math.floorMod(ring, RATIOS.length)];
    }

    /** The per-tick ring advance in degrees at {@code rpm}, geared down and capped. */
    public static double turnPerTick(double rpm) {
        // rpm * 360 / 60 is degrees per second, and / 20 is per tick. 60 rpm gives 18° per tick,
        // geared to 4.5°. The ±14° cap is reached near 187 rpm.
        double degrees = rpm * 360.0 / 60.0 / 20.0 * GEARING;
        return Math.max(-MOST_PER_TICK, Math.min(MOST_PER_TICK, degrees));
    }

    /** One tick on: {@code ring} advanced at {@code rpm}, the degrees kept in [0, 360). */
    public static double step(double ring, double rpm) {
        double next = ring + turnPerTick(rpm);
        // A floor-based wrap keeps negative turns in range too: -4.5 becomes 355.5, where % would
        // leave it negative.
        return next - 360.0 * Math.floor(next / 360.0);
    }

    /** The deepest depth: 40% of the chamber's full height. */
    public static double deepest(int radius) {
        // Radius 1 gives 0.4, radius 3 gives 2.0.
        return 2.0 * chamber(radius) * 0.4;
    }

    /** The depth for fill fraction {@code full} (clamped to 0-1): 0 when empty, else from 0.02 up to {@link #deepest}. */
    public static double depth(int radius, double full) {
        double share = Math.max(0.0, Math.min(1.0, full));
        // Any positive fill jumps straight to at least 0.02, so a trace of fill still shows.
        if (share <= 0.0) {
            return 0.0;
        }
        double most = deepest(radius);
        return 0.02 + (most - 0.02) * share;
    }

    /** The chamber's floor, relative to the centre. */
    public static double floor(int radius) {
        return -chamber(radius);
    }

    /**
     * The fall path at progress {@code t} (0-1): an eased drop from near the
     * chamber's top to the centre, spiralling out and back in, starting at angle
     * {@code phase} and shrinking as it goes.
     *
     * @return {@code {x, y, z, scale}} in centre-relative blocks
     */
    public static double[] fall(int radius, double t, double phase) {
        double at = Math.max(0.0, Math.min(1.0, t));
        double top = chamber(radius) - 0.25;
        double eased = at * at * (3.0 - 2.0 * at); // smoothstep
        double y = top * (1.0 - eased);
        // The sine is 0 at both ends, so the path starts and ends on the axis, swinging widest
        // (0.6 × chamber) at t = 0.5.
        double swing = Math.sin(Math.PI * at) * chamber(radius) * 0.6;
        // This is 4π over the fall, two full turns.
        double turn = phase + at * Math.PI * 4.0;
        // The scale drops from 0.5 to 0 at t = 1.
        double scale = 0.5 * (1.0 - at * at);
        return new double[] { Math.cos(turn) * swing, y, Math.sin(turn) * swing, scale };
    }

    /**
     * The entry path: a drop from above the shell's top.
     *
     * @param s entry progress, 0 to 1
     * @return {@code {x, y, z, scale}} in centre-relative blocks
     */
    public static double[] enter(int radius, double s) {
        double at = Math.max(0.0, Math.min(1.0, s));
        double top = radius + 0.5;
        // y drops by 1.2 over the entry, e.g. radius 1 goes from 2.4 to 1.2.
        double y = top + 0.9 - 1.2 * at * at;
        return new double[] { 0.0, y, 0.0, 0.5 };
    }

    /**
     * A port's pulse, 0.5-1: while turning it follows the ring angle; otherwise it
     * cycles with {@code time} over 80 ticks.
     */
    public static double portPulse(double ringDegrees, boolean turning, double time) {
        if (turning) {
            // Doubling the angle gives two pulses per ring turn. Both branches stay within 0.5-1.
            return 0.75 + 0.25 * Math.sin(Math.toRadians(ringDegrees) * 2.0);
        }
        return 0.75 + 0.25 * Math.sin(time * Math.PI * 2.0 / 80.0);
    }

    /** A smooth ramp of {@code value} from {@code from} to {@code to}, clamped to [0, 1]. */
    private static double ramp(double value, double from, double to) {
        // This divides by to - from, so callers must pass from < to, as every call here does.
        double t = Math.max(0.0, Math.min(1.0, (value - from) / (to - from)));
        return t * t * (3.0 - 2.0 * t);
    }

    /** The breathing scale multiplier at {@code time}: swells by {@link #BREATH} once per {@link #BREATH_TICKS}. */
    public static double breath(double time) {
        return 1.0 + BREATH * Math.sin(time * Math.PI * 2.0 / BREATH_TICKS);
    }

    /** The tremble amplitude at {@code strain}, ramping in from 0.3 strain. */
    public static double tremble(double strain) {
        return 0.25 * ramp(strain, 0.3, 1.0);
    }

    /** The arc rate at {@code strain}, up to 8 per second, ramping in from 0.3 strain. */
    public static double arcsPerSecond(double strain) {
        return 8.0 * ramp(strain, 0.3, 1.0);
    }

    /** The arc weight at {@code strain}, from 0.5 up to 1. */
    public static double arcWeight(double strain) {
        return 0.5 + 0.5 * ramp(strain, 0.35, 0.9);
    }

    /** The glow brightness at {@code strain}, from a base that is higher while turning, capped at 1. */
    public static double glow(double strain, boolean turning) {
        double base = turning ? 0.30 : 0.18;
        // The cap only binds while turning: 0.30 + 0.70 reaches exactly 1 at strain 0.9 and above.
        return Math.min(1.0, base + 0.70 * ramp(strain, 0.0, 0.9));
    }

    /** The glow colour at {@code strain}: calm into tearing, then into critical. */
    public static int glowColour(double strain) {
        // The two ramps don't overlap. Strain 0.65-0.75 holds pure amber, and from 0.9 up the
        // colour is pure critical.
        int toAmber = mix(CALM_GLOW, TEARING_GLOW, ramp(strain, 0.35, 0.65));
        return mix(toAmber, CRITICAL_GLOW, ramp(strain, 0.75, 0.9));
    }

    /** The alarm's strength at {@code strain} (0..1): zero until 0.85, full at 0.9. */
    public static double alarm(double strain) {
        return ramp(strain, 0.85, 0.9);
    }

    /** The alarm's lap, 0..1, one full lap every 20 ticks of {@code time}. */
    public static double alarmLap(double time) {
        double lap = time / 20.0;
        // Subtracting the floor keeps the lap in [0, 1) even for negative time.
        return lap - Math.floor(lap);
    }

    /** Mix two packed 0xRRGGBB colours by {@code t} (0 = {@code from}, 1 = {@code to}) per channel, clamped. */
    public static int mix(int from, int to, double t) {
        double at = Math.max(0.0, Math.min(1.0, t));
        // Only the low 24 bits are read and written, so any alpha byte in the inputs is dropped.
        // Rounding returns the exact endpoints at t = 0 and 1.
        int red = (int) Math.round(((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * at);
        int green = (int) Math.round(((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * at);
        int blue = (int) Math.round((from & 0xff) + ((to & 0xff) - (from & 0xff)) * at);
        return (red << 16) | (green << 8) | blue;
    }
}
