package uk.co.quaronix.aerowarptics.collapse;

import java.util.Arrays;
import java.util.Comparator;

/** The collapse's look, as pure functions of the beat's progress, from 0 to
 * 1. Heights are in block units above the tower's base. */
public final class CollapseChoreography {
    private CollapseChoreography() {
    }

    // -------------------------------------------------------------- rise

    /** Heights the focus sits at through the rise, in block units above the
     * tower's base. */
    public static final double CUP = 1.09375;
    public static final double HOVER = 1.4375;
    public static final double CENTRE = 1.9375;
    public static final double SPOUT = 3.2;
    /** The pieces' rest height on the depot. */
    public static final double DEPOT_REST = 0.85D;
    /** The height the pieces are lifted to before they fly. */
    public static final double LIFT = 1.6D;

    /** When the core starts rising, in progress. */
    public static final double CORE_LIFT_FROM = 0.02D;
    /** When the core reaches the hand-off height. */
    public static final double CORE_HANDED_OFF = 0.09D;
    /** When the core reaches the centre. */
    public static final double CORE_RISEN = 0.12D;
    /** The core's height at the hand-off. */
    public static final double HAND_OFF = 1.59375D;
    public static final double ORBIT_FROM = 0.22D;
    public static final double COLUMN_FROM = 0.12D;
    public static final double HOLE_FROM = 0.24D;

    // ------------------------------------------------------------- apex

    /** When the hole has formed and the aperture has closed. */
    public static final double FOLD = 0.4D;
    public static final double DISC_FROM = 0.26D;
    public static final double DISC_WHOLE = 0.42D;
    public static final double WINDING_FROM = 0.3D;
    public static final double HUSH = 0.95D;
    public static final double APERTURE_WIDE = 0.55D;
    public static final double APERTURE_FIRST = 0.12D;
    /** How far the closing aperture's target exceeds the hole's radius. */
    public static final double APERTURE_OVER_HOLE = 1.05D;

    // The black hole's radius once formed, and at its fullest.
    public static final double HOLE_FORMED = 0.30D;
    public static final double HOLE_FULL = 0.45D;

    /** The column's height, in block units. */
    public static final double COLUMN_HEIGHT = 320.0D;

    // --------------------------------------------------------- spectator

    /** The orbit radii around the core: wide at first, tightening towards
     * the hush. */
    public static final double ORBIT_WIDE = 3.0D;
    public static final double ORBIT_TIGHT = 2.4D;
    /** How far each piece's flight bows above the straight line, in
     * blocks. */
    public static final double FLIGHT_BOW = 0.8D;

    /** The orbit's turns: TURNS_A per unit of progress, plus TURNS_B
     * quadratically on top. */
    private static final double TURNS_A = 5.0D;
    private static final double TURNS_B = 22.0D;

    /** How far through the hush the collapse is, from 0 to 1. */
    public static double hush(double p) {
        return span(p, HUSH, 1.0D);
    }

    /**
     * The pieces meet: HOLE_FORMED at FOLD, HOLE_FULL at HUSH, then a cubic fall to 0 at 1.
     */
    public static double holeRadius(double p) {
        if (p < HOLE_FROM) {
            return 0;
        }
        if (p < FOLD) {
            return HOLE_FORMED * smooth(span(p, HOLE_FROM, FOLD));
        }
        if (p < HUSH) {
            return lerp(span(p, FOLD, HUSH), HOLE_FORMED, HOLE_FULL);
        }
        double h = hush(p);
        return HOLE_FULL * (1 - h * h * h);
    }

    /**
     * Opens from 0.12 at 0.1 to APERTURE_WIDE at HOLE_FROM. Then it closes towards 1.05 × the
     * growing hole, nearing 0.315 just before FOLD, where it drops to 0.
     */
    public static double apertureRadius(double p) {
        if (p < 0.1 || p >= FOLD) {
            return 0;
        }
        if (p < HOLE_FROM) {
            return lerp(smooth(span(p, 0.1, HOLE_FROM)), APERTURE_FIRST, APERTURE_WIDE);
        }
        return lerp(smooth(span(p, HOLE_FROM, FOLD)), APERTURE_WIDE, holeRadius(p) * APERTURE_OVER_HOLE);
    }

    public static double disc(double p) {
        return smooth(span(p, DISC_FROM, DISC_WHOLE));
    }

    /**
     * Reaches 0.55 at HUSH, then climbs linearly to 1.
     */
    public static double lens(double p) {
        if (p < WINDING_FROM) {
            return 0;
        }
        if (p < HUSH) {
            return 0.55 * smooth(span(p, WINDING_FROM, HUSH));
        }
        return lerp(hush(p), 0.55, 1);
    }

    /**
     * Eases out as 1 − (1 − s)³ from COLUMN_FROM to WINDING_FROM and holds 1 until HUSH. Then it
     * fades smoothly to 0 at 1.
     */
    public static double column(double p) {
        if (p < COLUMN_FROM) {
            return 0;
        }
        if (p < HUSH) {
            double s = 1 - span(p, COLUMN_FROM, WINDING_FROM);
            return 1 - s * s * s;
        }
        return 1 - smooth(hush(p));
    }

    /**
     * Holds HOVER before CORE_LIFT_FROM. Both eased legs meet at HAND_OFF at 0.09, and the core
     * stays at CENTRE from 0.12.
     */
    public static double coreHeight(double p) {
        if (p < CORE_HANDED_OFF) {
            return lerp(smooth(span(p, CORE_LIFT_FROM, CORE_HANDED_OFF)), HOVER, HAND_OFF);
        }
        return lerp(smooth(span(p, CORE_HANDED_OFF, CORE_RISEN)), HAND_OFF, CENTRE);
    }

    public static double coreScale(double p) {
        return 1 - smooth(hush(p));
    }

    public static double heartHeight(double p) {
        double h = hush(p);
        // Stays at CUP until HUSH, then rises with h² to CENTRE at 1.
        return lerp(h * h, CUP, CENTRE);
    }

    public static double heartScale(double p) {
        // Shrinks only over the last 2.5% of progress.
        return 1 - smooth(span(p, 0.975D, 1.0D));
    }

    /**
     * 3.0 until ORBIT_FROM, eased to 2.4 at HUSH, then shrinking to 0 at 1.
     */
    public static double orbitRadius(double p) {
        if (p < HUSH) {
            return lerp(smooth(span(p, ORBIT_FROM, HUSH)), ORBIT_WIDE, ORBIT_TIGHT);
        }
        double h = hush(p);
        return ORBIT_TIGHT * (1 - h * h);
    }

    /** The accumulated orbit, in turns: none before ORBIT_FROM, then linear
     * in progress with a quadratic part that speeds it up. */
    public static double orbitTurns(double p) {
        // Zero before ORBIT_FROM, so the orbit's first point is the flight's target. At p = 0.95,
        // s = 0.73 gives 3.65 + 11.72 ≈ 15.37 turns.
        double s = Math.max(0, p - ORBIT_FROM);
        return TURNS_A * s + TURNS_B * s * s;
    }

    /** The rate of {@link #orbitTurns} per unit of progress. */
    public static double orbitSpeed(double p) {
        double s = Math.max(0, p - ORBIT_FROM);
        // The derivative of orbitTurns; 37.12 at p = 0.95.
        return TURNS_A + 2 * TURNS_B * s;
    }

    public static double offeringScale(double p) {
        return 1 - smooth(hush(p));
    }

    /** Each piece's angle on the orbit: the pieces keep the order of their
     * depot offsets' angles and are spaced evenly round the circle, starting
     * from the smallest of those angles. */
    public static double[] slotAngles(double[][] depotOffsets) {
        int n = depotOffsets.length;
        double[] angles = new double[n];
        if (n == 0) {
            return angles;
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // atan2 gives angles in (−π, π]. Arrays.sort on objects is stable, so equal angles keep
        // their index order. Each offset needs x at [0] and z at [1].
        Arrays.sort(order, Comparator.comparingDouble(
                i -> Math.atan2(depotOffsets[i][1], depotOffsets[i][0])));
        double first = Math.atan2(depotOffsets[order[0]][1], depotOffsets[order[0]][0]);
        for (int rank = 0; rank < n; rank++) {
            // Three pieces whose smallest angle is −π/2 get −π/2, π/6 and 5π/6.
            angles[order[rank]] = first + 2 * Math.PI * rank / n;
        }
        return angles;
    }

    /** A piece's position at a beat: lifted from its depot, flown along a
     * bowed arc to its orbit slot, then orbiting. */
    public static double[] offering(double p, double[] depot, double slot, double tiltX, double tiltZ) {
        // depot holds {x, z}; the result is {x, y, z}. The lift raises the piece from DEPOT_REST
        // to LIFT by 0.1, where the flight starts.
        if (p < 0.1) {
            double s = smooth(span(p, 0, 0.1));
            return new double[]{depot[0], lerp(s, DEPOT_REST, LIFT), depot[1]};
        }
        if (p < ORBIT_FROM) {
            double s = smooth(span(p, 0.1, ORBIT_FROM));
            // The target is the slot's point where the orbit begins, and the bow's sine is zero at
            // both ends. The flight therefore joins lift and orbit without a jump, peaking 0.8
            // higher halfway.
            double[] target = orbitPoint(orbitRadius(ORBIT_FROM), slot, tiltX, tiltZ);
            // The arc starts from the lifted height and bows upward on the way.
            return new double[]{
                    lerp(s, depot[0], target[0]),
                    lerp(s, LIFT, target[1]) + FLIGHT_BOW * Math.sin(Math.PI * s),
                    lerp(s, depot[1], target[2])};
        }
        double angle = slot + 2 * Math.PI * orbitTurns(p);
        return orbitPoint(orbitRadius(p), angle, tiltX, tiltZ);
    }

    /** A point on the orbit at the given radius and angle, the orbit's plane
     * tilted by the given slopes along x and z. */
    public static double[] orbitPoint(double radius, double angle, double tiltX, double tiltZ) {
        double lx = Math.cos(angle) * radius;
        double lz = Math.sin(angle) * radius;
        // With no tilt every point sits at CENTRE. The slopes raise or lower it linearly with its
        // x and z offsets.
        return new double[]{lx, CENTRE - (tiltX * lx + tiltZ * lz), lz};
    }

    // --------------------------------------------------------- the ground

    /** How dark the sky grows, climbing through the collapse to 0.9 at its
     * end. */
    public static double darkness(double p) {
        // Continuous and piecewise linear: 0, then 0.15 at 0.1, 0.45 at WINDING_FROM, 0.7 at HUSH
        // and 0.9 at 1.
        if (p < 0.1) {
            return 0.15 * span(p, 0, 0.1);
        }
        if (p < WINDING_FROM) {
            return lerp(span(p, 0.1, WINDING_FROM), 0.15, 0.45);
        }
        if (p < HUSH) {
            return lerp(span(p, WINDING_FROM, HUSH), 0.45, 0.7);
        }
        return lerp(hush(p), 0.7, 0.9);
    }

    /** How far from the collapse the darkening reaches: full within
     * {@code DIM_FULL_WITHIN} blocks, gone beyond {@code DIM_GONE_BEYOND}. */
    public static final double DIM_FULL_WITHIN = 32.0D;
    public static final double DIM_GONE_BEYOND = 160.0D;

    /** The darkening's share at a distance from the collapse. */
    public static double darknessReach(double distance) {
        // 1 within 32 blocks, 0 beyond 160, and 0.5 at 96.
        return 1.0 - smooth(span(distance, DIM_FULL_WITHIN, DIM_GONE_BEYOND));
    }

    /** The pull towards the collapse: its strength through the winding and
     * at the hush, the most inward speed it pulls up to, and the distances
     * over which it fades in. */
    public static final double PULL_FIRST = 0.004D;
    public static final double PULL_LAST = 0.014D;
    public static final double PULL_HUSH = 0.05D;
    public static final double PULL_CAP = 0.12D;
    public static final double PULL_CAP_HUSH = 0.3D;
    public static final double PULL_DEAD_ZONE = 0.8D;
    public static final double PULL_FULL_FROM = 2.0D;

    /** The pull's strength at a beat: none before the winding. */
    public static double pull(double p) {
        if (p < WINDING_FROM) {
            return 0.0;
        }
        if (p < HUSH) {
            return lerp(span(p, WINDING_FROM, HUSH), PULL_FIRST, PULL_LAST);
        }
        // Steps up from PULL_LAST, 0.014, to 0.05 once the hush begins.
        return PULL_HUSH;
    }

    /** The most inward speed the pull adds up to at a beat. */
    public static double pullCap(double p) {
        return p < HUSH ? PULL_CAP : PULL_CAP_HUSH;
    }

    /** The pull's share at a distance: nothing right at the centre, fading
     * in, then falling off to nothing at {@code range}. */
    public static double pullReach(double distance, double range) {
        if (range <= 0.0) {
            return 0.0;
        }
        // Zero inside PULL_DEAD_ZONE and full from PULL_FULL_FROM, times a linear falloff.
        // Distance 10 in range 40 gives 0.75.
        return smooth(span(distance, PULL_DEAD_ZONE, PULL_FULL_FROM)) * clamp01(1.0 - distance / range);
    }

    /** A horizontal velocity pulled towards {@code (toX, toZ)}, adding no
     * more than {@code strength} and never beyond {@code cap} inward. */
    public static double[] pulled(double vx, double vz, double toX, double toZ, double strength, double cap) {
        double length = Math.sqrt(toX * toX + toZ * toZ);
        // A near-zero offset has no direction to pull along.
        if (length < 1e-06 || strength <= 0.0) {
            return new double[]{vx, vz};
        }
        double ux = toX / length;
        double uz = toZ / length;
        double inward = vx * ux + vz * uz;
        // Only the inward component counts towards the cap, and sideways speed is untouched.
        // Inward 0.1 with cap 0.12 and strength 0.05 adds 0.02, and at or over the cap nothing is
        // added.
        double room = cap - inward;
        if (room <= 0.0) {
            return new double[]{vx, vz};
        }
        double added = Math.min(strength, room);
        return new double[]{vx + ux * added, vz + uz * added};
    }

    /** Each outcome's blast force. */
    public static double blastForce(CollapseRules.Outcome outcome) {
        // The switch has no default, so a new Outcome fails to compile until it gets a value here
        // and in harmShare.
        return switch (outcome) {
            case SETTLED -> 0.6D;
            case FLUNG -> 0.9D;
            case SPAT -> 1.3D;
        };
    }

    /** Each outcome's share of the configured maximum harm. */
    public static double harmShare(CollapseRules.Outcome outcome) {
        return switch (outcome) {
            case SETTLED -> 0.0D;
            case FLUNG -> 0.5D;
            case SPAT -> 1.0D;
        };
    }

    /** The knockback at a distance, falling off to nothing at
     * {@code range}. */
    public static double knockback(double distance, double range, CollapseRules.Outcome outcome) {
        if (range <= 0.0 || distance >= range) {
            return 0.0;
        }
        // FLUNG at half the range gives 0.45.
        return blastForce(outcome) * (1.0 - distance / range);
    }

    /** The upward part of the knockback at a distance. */
    public static double knockUp(double distance, double range) {
        // From 0.2 at the edge up to 0.45 at the centre, the same for every outcome.
        return range <= 0.0 || distance >= range ? 0.0 : 0.2 + 0.25 * (1.0 - distance / range);
    }

    /** The harm at a distance, falling off to nothing at {@code range}. */
    public static double damage(double distance, double range, double maxDamage, CollapseRules.Outcome outcome) {
        if (range <= 0.0 || distance >= range || maxDamage <= 0.0) {
            return 0.0;
        }
        // SETTLED does no harm at any distance.
        return maxDamage * harmShare(outcome) * (1.0 - distance / range);
    }

    /** The ground's shaking at a distance: full within
     * {@code SHAKE_FULL_WITHIN} blocks, gone beyond
     * {@code SHAKE_GONE_BEYOND}. */
    public static final double SHAKE_FULL_WITHIN = 4.0D;
    public static final double SHAKE_GONE_BEYOND = 64.0D;

    public static double shake(double distance, CollapseRules.Outcome outcome) {
        // SPAT within 4 blocks shakes at 1.3; beyond 64 it does not shake at all.
        return blastForce(outcome) * (1.0 - smooth(span(distance, SHAKE_FULL_WITHIN, SHAKE_GONE_BEYOND)));
    }

    /** The heartbeat's period in ticks: slow before the winding, quickening
     * through it, never faster than {@code BEAT_FASTEST}. */
    public static final int BEAT_SLOW = 40;
    public static final int BEAT_WINDING_FIRST = 34;
    public static final int BEAT_WINDING_LAST = 12;
    public static final int BEAT_FASTEST = 6;
    /** The period between arcs in ticks, quickening through the winding, and
     * an arc's lifetime. */
    public static final int ARC_SLOW = 50;
    public static final int ARC_QUICK = 14;
    public static final int ARC_FASTEST = 6;
    public static final int ARC_LIFE = 3;

    /** The heartbeat's period at a beat, shortened by unrest. */
    public static int heartbeat(double p, double unrest) {
        double base = p < WINDING_FROM ? BEAT_SLOW
                : lerp(span(p, WINDING_FROM, HUSH), BEAT_WINDING_FIRST, BEAT_WINDING_LAST);
        // The base holds at 12 after HUSH, since span clamps. Full unrest cuts 40%: 12 × 0.6 = 7.2
        // rounds to 7, and the floor of 6 bounds it.
        return Math.max(BEAT_FASTEST, (int) Math.round(base * (1.0 - 0.4 * clamp01(unrest))));
    }

    /** The period between arcs at a beat, shortened by unrest. */
    public static int arcPeriod(double p, double unrest) {
        // Before the winding span is 0, so the base is ARC_SLOW. Full unrest at the end gives 14 ×
        // 0.7 = 9.8, which rounds to 10.
        double base = lerp(span(p, WINDING_FROM, HUSH), ARC_SLOW, ARC_QUICK);
        return Math.max(ARC_FASTEST, (int) Math.round(base * (1.0 - 0.3 * clamp01(unrest))));
    }

    /**
     * When to ≤ from this is a step that reads 1 from to onward. Otherwise it is the linear
     * fraction, clamped to 0..1.
     */
    public static double span(double p, double from, double to) {
        return to <= from ? (p >= to ? 1 : 0) : clamp01((p - from) / (to - from));
    }

    /**
     * Smoothstep: the input is clamped, the curve is flat at both ends, and 0.5 maps to 0.5.
     */
    public static double smooth(double t) {
        double c = clamp01(t);
        return c * c * (3 - 2 * c);
    }

    /**
     * Unclamped; callers keep t in 0..1 by passing span or smooth results.
     */
    public static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    static double clamp01(double x) {
        return Math.max(0, Math.min(1, x));
    }
}
