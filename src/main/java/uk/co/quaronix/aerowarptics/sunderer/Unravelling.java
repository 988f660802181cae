package uk.co.quaronix.aerowarptics.sunderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static uk.co.quaronix.aerowarptics.collapse.CollapseChoreography.lerp;
import static uk.co.quaronix.aerowarptics.collapse.CollapseChoreography.smooth;
import static uk.co.quaronix.aerowarptics.collapse.CollapseChoreography.span;

/**
 * The unravelling of a captured fleet: each vessel tumbles into the shared storm-orbit over an
 * overlapping window, then gets swallowed once in a shuffled sequence. Pure maths over the
 * straining progress and the tick.
 */
public final class Unravelling {
    private Unravelling() {
    }

    /** Start of the first vessel's lift. */
    static final double LIFT_FIRST = 0.02;
    /** The span the successive lift-offs spread across. */
    static final double LIFT_SPREAD = 0.16;
    /** How long each piece takes to reach the orbit once it starts — a tumble, not an instant transport. */
    static final double LIFT_TAKES = 0.06;
    /** Gap kept beyond the largest seed's radius in the orbit. */
    static final double CLEARANCE = 0.45;
    /** Tilt of the orbit plane, radians. */
    static final double TILT = Math.toRadians(38.0);
    /** Turns of plane precession over the orbiting. */
    static final double PRECESSION = 0.6;
    /** The scale a vessel shrinks to once it has fully lifted into the orbit. */
    static final double ORBIT_SCALE = 0.8;
    /** How long a cast vessel travels before it is spent. */
    public static final double THROWN_FOR = 30.0;

    /** Where the orbit hands the first vessel over to the swallow, and where the orbit finishes tightening. */
    static final double SWALLOW_AT = 0.80;

    /**
     * @param acrossX across-track x.
     * @param acrossZ across-track z.
     * @param normalX the basis normal, around which the orbit is tilted.
     * @param normalZ likewise.
     */
    public record Axes(double acrossX, double acrossZ, double normalX, double normalZ) {
    }

    /**
     * One piece, posed for a tick. {@code present} is false once it has been swallowed.
     * {@code x,y,z} are local to the centre; {@link #distance()} is its distance from centre.
     */
    public record Piece(
            double x, double y, double z,
            double axisX, double axisY, double axisZ, double angle,
            double scale, double stretch, boolean present
    ) {
        public double distance() {
            return Math.sqrt(x * x + y * y + z * z);
        }
    }

    // ---------------------------------------------------------------- the sequence

    /**
     * When this vessel's lift begins, as a fraction of the straining. Each gets its own overlapping
     * window, stepping by a fraction of the spread.
     */
    public static double liftStart(int index, int count) {
        // Lift-offs step by LIFT_SPREAD / count, so the last one starts just short of LIFT_FIRST +
        // LIFT_SPREAD. For count 4, index 3 starts at 0.02 + 0.16 * 3 / 4 = 0.14 and ends at 0.20.
        // The max(1, count) keeps a count of 0 from dividing by zero.
        return LIFT_FIRST + LIFT_SPREAD * index / Math.max(1, count);
    }

    public static double liftEnd(int index, int count) {
        return liftStart(index, count) + LIFT_TAKES;
    }

    /** One engulfing's spacing in the swallow: the rest of the straining after {@code SWALLOW_AT}, split across the fleet. */
    static double beat(int count) {
        // For count 4 the beat is 0.20 / 4 = 0.05. The max(1, count) keeps a count of 0 from
        // dividing by zero.
        return (1.0 - SWALLOW_AT) / Math.max(1, count);
    }

    /**
     * When a vessel is devoured: each in turn by rank, starting at {@code SWALLOW_AT} and spaced by
     * {@link #beat}.
     */
    public static double swallowStart(int rank, int count) {
        // For count 4, rank 3 starts at 0.80 + 3 * 0.05 = 0.95.
        return SWALLOW_AT + rank * beat(count);
    }

    /** When a vessel has fully passed into the storm. */
    public static double swallowed(int rank, int count) {
        // Each swallow takes half a beat, so windows never overlap and the last rank is gone by 1
        // - beat / 2, before the straining ends. For count 4, rank 3 is gone at 0.975.
        return swallowStart(rank, count) + 0.5 * beat(count);
    }

    /** Which place in the sequence each part takes, as an index into the parts. A pure function of the seed. */
    public static int[] ranks(int count, long seed) {
        // The same count and seed always give the same ranks. A count of 0 gives an empty array.
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order, new Random(seed ^ 0x2545F4914F6CDD1DL));
        int[] ranks = new int[count];
        for (int place = 0; place < count; place++) {
            // This inverts the shuffle: order.get(place) is the part at that place, so ranks maps
            // each part back to its place.
            ranks[order.get(place)] = place;
        }
        return ranks;
    }

    // ---------------------------------------------------------------- one piece, time-posed

    /**
     * The pose of vessel {@code index} at simulation time {@code tick}.
     *
     * @param homeX/homeY/homeZ its local-to-centre position before the unravelling.
     * @param size              its boundary radius — decides how wide the orbit is.
     * @param seed              shared between a wreck's vessels.
     * @param hand              the latched handedness.
     */
    public static Piece at(int index, int count, int rank, double homeX, double homeY, double homeZ,
                           Axes axes, double size, long seed, double tick, boolean hand) {
        // Per-piece randomness, fixed by the seed and the index.
        Random fate = new Random(seed * -7046029254386353131L + (long) index * -4417276706812531889L);
        // The draws from fate must keep this order and number. Adding, removing or reordering one
        // changes every piece's pose for the same seed.
        double[] spin = unit(fate.nextGaussian(), fate.nextGaussian(), fate.nextGaussian());
        double spinRate = (0.05 + 0.1 * fate.nextDouble()) * (fate.nextBoolean() ? 1 : -1);
        // Neighbouring pieces arc out to opposite sides of the normal.
        double side = index % 2 == 0 ? 1 : -1;
        // Slots are spaced evenly round the ring, then jittered by up to ±0.2 radians.
        double slot = 2 * Math.PI * index / Math.max(1, count) + (fate.nextDouble() - 0.5) * 0.4;
        double phase = fate.nextDouble() * Math.PI * 2;

        double s = SundererChoreography.straining(tick, hand);

        // How far this piece has lifted, by its place in the overlapping sequence.
        double lift = smooth(span(s, liftStart(index, count), liftEnd(index, count)));

        // Shakes: a slow build over the first ticks, then a stronger tremble just before this piece lifts.
        // Eased out as the piece begins to leave.
        double shake = (0.015 * smooth(span(tick, 0, 160))
                + 0.05 * smooth(span(s, Math.max(0.0, liftStart(index, count) - 0.04), liftStart(index, count))))
                * (1 - lift);
        // Shake is multiplied by (1 - lift), so it is zero once the piece has fully lifted.
        double jx = shake * Math.sin(tick * 2.3 + phase);
        double jy = shake * Math.sin(tick * 3.1 + phase * 1.7);
        double jz = shake * Math.sin(tick * 2.7 + phase * 0.6);

        // Place in the orbit at full lift.
        double[] orbit = orbitPoint(slot, axes, size, s, tick, hand);

        // Slow bob along the stream.
        double bob = 0.12 * Math.sin(tick * 0.15 + phase) * lift;

        // arc is 0 at home and at full lift, and peaks at 1 when lift is 0.5. The sideways 0.9 and
        // upward 0.35 detour only bends the path mid-flight; both endpoints stay exact.
        double arc = Math.sin(Math.PI * lift);
        double x = lerp(lift, homeX + jx, orbit[0]) + axes.normalX() * side * 0.9 * arc;
        double y = lerp(lift, homeY + jy, orbit[1]) + 0.35 * arc + bob;
        double z = lerp(lift, homeZ + jz, orbit[2]) + axes.normalZ() * side * 0.9 * arc;

        // Tumble grows from the lift-off, plus the hand's beat.
        double spun = Math.max(0.0, s - liftStart(index, count)) * 500.0;
        // spun is zero until lift-off, then grows by 500 per unit of straining. For example, 0.01
        // past lift-off is 5, so the angle there is spinRate * 5, between 0.25 and 0.75 in size.
        double angle = spinRate * spun * smooth(span(s, liftStart(index, count), liftStart(index, count) + 0.02))
                + 0.6 * spinRate * 10.0 * SundererChoreography.handBeat(tick, hand);
        // The piece shrinks from 1 to ORBIT_SCALE as it lifts.
        double scale = lerp(lift, 1.0, ORBIT_SCALE);

        // The swallowing: pulled in to the centre and stretched, one place at a time.
        double sw = smooth(span(s, swallowStart(rank, count), swallowed(rank, count)));
        // At sw = 1 the piece sits at the centre, scaled to a tenth of its orbit size and
        // stretched to 3.5.
        x *= 1 - sw;
        y = lerp(sw, y, 0.0);
        z *= 1 - sw;
        scale *= (1 - 0.9 * sw);
        double stretch = 1 + 2.5 * sw;

        // The piece is dropped at the same progress its swallow window ends.
        boolean present = s < swallowed(rank, count);
        return new Piece(x, y, z, spin[0], spin[1], spin[2], angle, scale, stretch, present);
    }

    /**
     * A point on the storm-orbit at full lift. The orbit is a tilted, precessing ring about the centre,
     * whose radius tightens from a wide start to just clear of the largest seed.
     */
    static double[] orbitPoint(double slot, Axes axes, double size, double s, double tick, boolean hand) {
        // Must match orbitRadius, which repeats this formula for the same straining progress.
        // packed is never below the tight radius. If 0.7 * size is smaller, the ring does not
        // tighten at all.
        double radius = SundererChoreography.largestSeed(size) + CLEARANCE;
        double packed = Math.max(0.7 * size, radius);

        // The vessels drift inward from the wide radius to the tight one by the time the swallow begins.
        double rushed = smooth(span(s, 0.24, SWALLOW_AT));
        radius = lerp(rushed, packed, radius);

        // The slot's position around the ring, turning with the orbit.
        double a = slot + SundererChoreography.orbitAngle(tick, hand);

        // The inclined circle this slot rides.
        double precession = PRECESSION * SundererChoreography.orbiting(tick, hand) * Math.PI * 2;
        // This is a circle in (across, up, normal) coordinates, tilted about the across axis. Its
        // sine part is split by cos/sin of TILT, so the point stays at distance radius from the
        // centre.
        double cu = Math.cos(a) * radius;
        double cv = Math.sin(a) * radius * Math.cos(TILT);
        double cn = Math.sin(a) * radius * Math.sin(TILT);

        // Precess the ring in the across/up plane.
        double pu = cu * Math.cos(precession) - cv * Math.sin(precession);
        // A rotation in the across/up plane that leaves cn alone, so the radius is kept.
        double pv = cu * Math.sin(precession) + cv * Math.cos(precession);

        // back to world axes.
        return new double[]{axes.acrossX() * pu + axes.normalX() * cn, pv, axes.acrossZ() * pu + axes.normalZ() * cn};
    }

    /**
     * The plane the orbit rides at this tick, precession included.
     *
     * @return two vectors spanning the plane, packed as six values.
     */
    public static double[] orbitPlane(Axes axes, double tick, boolean hand) {
        // Must use the same precession as orbitPoint. here and round are orbitPoint's unit-radius
        // points at a = 0 and a = π/2, so a slot sits at radius * (cos a * here + sin a * round).
        double precession = PRECESSION * SundererChoreography.orbiting(tick, hand) * Math.PI * 2;
        double[] here = planeVector(axes, Math.cos(precession), Math.sin(precession), 0.0);
        double[] round = planeVector(axes,
                -Math.sin(precession) * Math.cos(TILT), Math.cos(precession) * Math.cos(TILT), Math.sin(TILT));
        return new double[]{here[0], here[1], here[2], round[0], round[1], round[2]};
    }

    /** An in-plane {@code (u, v, n)} in world axes — {@link #orbitPoint}'s layout, without the centre to add. */
    private static double[] planeVector(Axes axes, double u, double v, double n) {
        // v passes straight through as world y.
        return new double[]{axes.acrossX() * u + axes.normalX() * n, v, axes.acrossZ() * u + axes.normalZ() * n};
    }

    /** The orbit's radius at straining progress {@code s}. */
    static double orbitRadius(double size, double s) {
        // Must stay in step with the radius computed inside orbitPoint.
        double tight = SundererChoreography.largestSeed(size) + CLEARANCE;
        double packed = Math.max(0.7 * size, tight);
        return lerp(smooth(span(s, 0.24, SWALLOW_AT)), packed, tight);
    }

    /**
     * A piece cast clear: it leaves the centre outward, arcing up and falling back, tumbling as it goes.
     *
     * @param from  the posed piece to throw from.
     * @param ticks ticks since it was cast.
     * @return the cast pose; {@code present} is false once {@link #THROWN_FOR} ticks have passed or
     * the piece was already gone.
     */
    public static Piece thrown(Piece from, int index, long seed, double ticks) {
        Random fate = new Random(seed * 31 + index);
        // A piece at the centre has no outward direction, so it is thrown straight up.
        double[] away = from.distance() < 1.0e-6 ? new double[]{0, 1, 0} : unit(from.x(), from.y(), from.z());
        // Outward speed is 0.3 to 0.5 per tick, fixed by seed and index.
        double speed = 0.3 + 0.2 * fate.nextDouble();
        // Negative ticks clamp to 0, giving back the starting pose.
        double t = Math.max(0.0, ticks);
        // Each tick adds 0.3 of lift and gravity takes 0.02 * t². Thrown straight up at 0.4, a
        // piece rises to 6.125 by tick 17.5 and would get back to its start height at tick 35,
        // after THROWN_FOR.
        return new Piece(
                from.x() + away[0] * speed * t,
                from.y() + (away[1] * speed + 0.3) * t - 0.02 * t * t,
                from.z() + away[2] * speed * t,
                from.axisX(), from.axisY(), from.axisZ(),
                from.angle() + 0.3 * t, // it still turns as it goes
                from.scale(),
                1, // cast whole: no swallow stretch
                from.present() && t < THROWN_FOR);
    }

    private static double[] unit(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector falls back to straight up instead of dividing by almost nothing.
        if (len < 1.0e-9) {
            return new double[]{0, 1, 0};
        }
        return new double[]{x / len, y / len, z / len};
    }
}
