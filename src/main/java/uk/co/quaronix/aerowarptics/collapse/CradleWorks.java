/*
 * Turns collapse progress, an after value, shaft speed and a fold phase into the numbers drawn for
 * the cradle: core height, lock angle, piston strokes, glow and shake effects that grow with
 * strain. Most curves combine CollapseChoreography's span, smooth and lerp over fixed progress
 * breakpoints such as 0.30 and 0.95. Rings holds the only mutable state: three Ring angles
 * advanced once per tick and read between ticks with a partial-tick factor. The fold functions
 * describe a separate sequence over a phase f from 0 to 1.
 */
package uk.co.quaronix.aerowarptics.collapse;

public final class CradleWorks {
    /**
     * Core centre height in pixels, 1/16 block; CradleRing divides it by 16 to place its threads.
     */
    public static final double CENTRE = 31.0;

    public static final double DECK = 13.0;
    public static final double CORE_HALF = 3.6;

    public static final double[] OUTER_RING = {29.16 / 2.0, 38.7 / 2.0, 4.0};
    public static final double[] MIDDLE_RING = {16.84 / 2.0, 24.16 / 2.0, 4.0};
    public static final double[] INNER_RING = {10.08 / 2.0, 14.52 / 2.0, 4.0};

    public static final double LOCK_TURN = Math.toRadians(30.0);
    public static final double PISTON_STROKE = 3.0;

    public static final double UNLOCKED = 0.03;
    public static final double RELEASED = 0.105;
    public static final double TUMBLE_FROM = 0.20;
    public static final double TUMBLE_FULL = 0.40;

    public static final int RETURN_TICKS = 40;

    public static final double SUN_RATIO = 1.0;

    public static final double PISTON_RATIO = 0.5;
    public static final double YAW_IDLE = -0.02;
    public static final double YAW_PEAK = -0.12;
    public static final double PITCH_RATIO = 0.075;
    public static final double ROLL_RATIO = -0.11;
    public static final double TUMBLE_WIND = 1.5;
    public static final double BRAKE = 0.04;
    public static final double SWING = 0.1;
    /**
     * Per-tick cap on pitch and roll rates in Ring.drive, reusing the TUMBLE_FULL value 0.40 as
     * radians.
     */
    public static final double FASTEST_TUMBLE = TUMBLE_FULL;

    public static final double FOLD_LIFTED = 0.20;
    public static final double FOLD_RISEN = 0.35;
    public static final double FOLD_FLASH = 0.50;
    public static final double FOLD_DESCENT = 0.60;
    public static final double FOLD_DOWN = 0.72;

    public static final double FOLD_RIFT = 0.28;

    private CradleWorks() {}

    public static double px(double blocks) {
        return blocks * 16.0;
    }

    /**
     * The core starts at CENTRE and blends toward HOVER converted to pixels as after advances.
     */
    public static double settledCore(double after) {
        double gather = CollapseChoreography.smooth(after);
        return CollapseChoreography.lerp(gather, CENTRE, px(CollapseChoreography.HOVER));
    }

    /**
     * Running, the angle follows progress over 0..UNLOCKED from 0 toward LOCK_TURN (30°); stopped,
     * it follows after over 0..0.25 back from LOCK_TURN toward 0.
     */
    public static double lock(double progress, boolean running, double after) {
        if (running) {
            return LOCK_TURN * CollapseChoreography.smooth(CollapseChoreography.span(progress, 0.0, UNLOCKED));
        }
        return LOCK_TURN * (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(after, 0.0, 0.25)));
    }

    /**
     * Piston effort: a fixed 0.35 when idle; running, it rises from 0.35 toward 1.0 over progress
     * 0..0.30 and falls toward 0 in the narrow 0.95..0.96 window.
     */
    public static double work(double progress, boolean running) {
        if (!running) return 0.35;
        if (progress < 0.95) {
            return CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(progress, 0.0, 0.30)), 0.35, 1.0);
        }
        return 1.0 - CollapseChoreography.smooth(CollapseChoreography.span(progress, 0.95, 0.96));
    }

    /**
     * Each index is a quarter cycle (π/2) behind the one before. The result lies between
     * −PISTON_STROKE·work and 0: sin(phase) = 1 with work 1 gives −3.0.
     */
    public static double piston(int index, double shaft, double work) {
        double phase = shaft * PISTON_RATIO + (Math.PI * index) / 2.0;
        return -PISTON_STROKE * work * (0.5 + 0.5 * Math.sin(phase));
    }

    /**
     * Stopped, it blends 1.0 toward 0.12 as after goes to 1. Running, a base heat goes 0.25 to
     * 0.85 before 0.95 and 0.85 toward 0.30 after, plus 0.15 of beat, clamped to [0, 1].
     */
    public static double glow(double progress, boolean running, double after, double beat) {
        if (!running) {
            return CollapseChoreography.lerp(CollapseChoreography.smooth(Math.min(1.0, after)), 1.0, 0.12);
        }
        double heat = progress < 0.95
                ? CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(progress, 0.0, 0.30)), 0.25, 0.85)
                : CollapseChoreography.lerp(CollapseChoreography.hush(progress), 0.85, 0.30);
        return CollapseChoreography.clamp01(heat + 0.15 * beat);
    }

    public static final double MOST_ROCK = Math.toRadians(1.8);

    public static final double MOST_SHUDDER = 0.45;

    public static double strain(double heading) {
        return CollapseChoreography.smooth(CollapseChoreography.span(heading, 0.30, 0.90));
    }

    /**
     * Amplitude grows with strain squared, so half strain gives 0.45·0.25 ≈ 0.113. Each axis draws
     * its own jitter stream so the axes move independently; y is damped to 40%.
     */
    public static double[] shudder(double strain, long tick) {
        double jolt = MOST_SHUDDER * strain * strain;
        return new double[]{
                jolt * jitter(tick, 1),
                jolt * 0.4 * jitter(tick, 2),
                jolt * jitter(tick, 3)
        };
    }

    /**
     * Lean angles for two axes, at most MOST_ROCK (1.8°) times strain; the inner sines vary the
     * rate so the sway does not repeat evenly.
     */
    public static double[] rock(double strain, double time) {
        double lean = MOST_ROCK * strain;
        return new double[]{
                lean * Math.sin(time * 0.9 + Math.sin(time * 2.3)),
                lean * Math.cos(time * 1.1 + Math.sin(time * 1.7))
        };
    }

    /**
     * floor(time / 6) serves as the tick, so the value holds through each 6-unit window of time
     * and then jumps.
     */
    public static double slip(double strain, double time) {
        return 0.35 * strain * jitter((long) Math.floor(time / 6.0), 4);
    }

    /**
     * Each piston reads its own stream (10 + index) and the tick is divided by 3, so a value lasts
     * three ticks; negative jitter gives no misfire.
     */
    public static double misfire(double strain, long tick, int piston) {
        double firing = jitter(tick / 3L, 10 + piston);
        return strain * Math.max(0.0, firing);
    }

    /**
     * Multiplier between 1 − 0.6·strain and 1; negative jitter leaves it at 1.
     */
    public static double flicker(double strain, long tick) {
        return 1.0 - 0.6 * strain * Math.max(0.0, jitter(tick, 30));
    }

    /**
     * Three factors that stay at 1 with no strain and reach (1, 0.35, 0.55) at full strain.
     */
    public static double[] hot(double strain) {
        return new double[]{1.0, 1.0 - 0.65 * strain, 1.0 - 0.45 * strain};
    }

    // Mixes tick and stream into a repeatable value in [-1, 1).
    static double jitter(long tick, int stream) {
        long h = (tick * 0x9E3779B97F4A7C15L) + (stream * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // Keeps the top 53 bits, scales them into [0, 1) by 2⁻⁵³, then maps that onto [-1, 1).
        return (h >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
    }

    /**
     * Yaw speed as a fraction of shaft speed: YAW_IDLE when stopped, moving toward YAW_PEAK over
     * progress TUMBLE_FROM..0.95.
     */
    public static double yawRatio(double progress, boolean running) {
        if (!running) return YAW_IDLE;
        return CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(progress, TUMBLE_FROM, 0.95)), YAW_IDLE, YAW_PEAK);
    }

    /**
     * Zero when stopped or from 0.95 on. Between TUMBLE_FROM and TUMBLE_FULL the off-axis factor
     * builds up; after that the multiplier climbs from 1 toward 1 + TUMBLE_WIND = 2.5 as progress
     * nears 0.95.
     */
    public static double tumble(double progress, boolean running) {
        if (!running || progress >= 0.95) return 0.0;
        double offAxis = CollapseChoreography.smooth(CollapseChoreography.span(progress, TUMBLE_FROM, TUMBLE_FULL));
        return offAxis * (1.0 + TUMBLE_WIND * CollapseChoreography.span(progress, TUMBLE_FULL, 0.95));
    }

    public static final class Rings {
        private final Ring yaw = new Ring();
        private final Ring pitch = new Ring();
        private final Ring roll = new Ring();

        public void tick(double shaftRpm, double progress, boolean running) {
            tick(shaftRpm, progress, running, -1.0);
        }

        /**
         * A negative foldPhase means no fold; the three-argument overload passes −1.
         */
        public void tick(double shaftRpm, double progress, boolean running, double foldPhase) {
            // Converts rpm to radians per tick at Minecraft's 20 ticks a second: 60·20 = 1200.
            double shaft = 2.0 * Math.PI * shaftRpm / 1200.0;

            double wantYaw;
            // A fold overrides the progress curve, spinning yaw at the idle ratio times foldWhirl;
            // at the end of a run the wanted yaw speed is zero instead.
            if (foldPhase >= 0.0) {
                wantYaw = shaft * YAW_IDLE * foldWhirl(foldPhase);
            } else if (running && progress >= 0.95) {
                wantYaw = 0.0;
            } else {
                wantYaw = shaft * yawRatio(progress, running);
            }
            // Yaw always eases, so changes in wanted speed arrive at no more than BRAKE per tick.
            yaw.ease(wantYaw);
            double accent = tumble(progress, running);
            // Pitch and roll follow the tumble directly while it is positive and otherwise brake
            // down onto a flat angle.
            if (accent > 0.0) {
                pitch.drive(shaft * PITCH_RATIO * accent);
                roll.drive(shaft * ROLL_RATIO * accent);
            } else {
                pitch.settle();
                roll.settle();
            }
        }

        public double yaw(float pt) { return yaw.at(pt); }
        public double pitch(float pt) { return pitch.at(pt); }
        public double roll(float pt) { return roll.at(pt); }

        /**
         * Yaw is left out: only pitch and roll must come to rest flat.
         */
        public boolean parked() { return pitch.parked() && roll.parked(); }
    }

    /**
     * One rotating angle with its previous-tick value for interpolation and its per-tick rate;
     * target is NaN except while settle is braking toward a stop angle.
     */
    static final class Ring {
        double angle;
        double last;
        double rate;
        double target = Double.NaN;

        /**
         * Sets the rate outright, clamped to ±FASTEST_TUMBLE, and clears any settle target so the
         * next settle picks a fresh stop angle from the new motion.
         */
        void drive(double stepPerTick) {
            last = angle;
            target = Double.NaN;
            rate = Math.max(-FASTEST_TUMBLE, Math.min(FASTEST_TUMBLE, stepPerTick));
            angle += rate;
            keepSmall();
        }

        /**
         * Rate changes by at most BRAKE per call: going from 0 to −0.12 takes three ticks.
         */
        void ease(double wantedRate) {
            last = angle;
            double gap = wantedRate - rate;
            rate += Math.max(-BRAKE, Math.min(BRAKE, gap));
            angle += rate;
            keepSmall();
        }

        // Brakes the ring onto the next flat angle in its direction of travel.
        void settle() {
            last = angle;
            // The stop angle is fixed on the first settle call and reused until drive clears it.
            if (Double.isNaN(target)) target = flatAhead(angle, rate);

            double left = Math.abs(target - angle);
            if (left < 1.0e-9) {
                angle = target;
                rate = 0.0;
                return;
            }

            // Below SWING the ring gains BRAKE/2 per tick, so a ring that was at rest still creeps
            // to its target.
            double going = Math.abs(rate) < SWING
                    ? Math.abs(rate) + BRAKE * 0.5
                    : Math.abs(rate);
            // sqrt(2·BRAKE·left) is the speed from which a steady deceleration of BRAKE stops
            // exactly at the target, so the ring slows in time. Example: left 0.02 and rate 0 give
            // going 0.02 and a cap of 0.04; speed 0.02 covers left, so it snaps.
            double speed = Math.min(going, Math.sqrt(2.0 * BRAKE * left));
            // Snapping instead of stepping keeps the angle from overshooting the target.
            if (speed >= left) {
                angle = target;
                rate = 0.0;
                return;
            }
            rate = Math.signum(target - angle) * speed;
            angle += rate;
        }

        double at(float partial) {
            return CollapseChoreography.lerp(partial, last, angle);
        }

        boolean parked() {
            // IEEEremainder gives the distance to the nearest multiple of π, so this holds only at
            // rest at 0, π, 2π and so on.
            return rate == 0.0 && Math.abs(Math.IEEEremainder(angle, Math.PI)) < 1.0e-9;
        }

        /**
         * Past 32 turns, whole turns are removed from angle, last and target together so
         * interpolation and braking keep the same gaps; multiples of 2π are also multiples of π,
         * so flat targets stay flat.
         */
        private void keepSmall() {
            double turn = Math.PI * 2.0;
            if (Math.abs(angle) > turn * 32.0) {
                double shift = Math.floor(angle / turn) * turn;
                angle -= shift;
                last -= shift;
                if (!Double.isNaN(target)) target -= shift;
            }
        }

        /**
         * At rest, the nearest multiple of π. Moving, the stopping distance v²/(2·BRAKE) is added
         * and the next multiple of π beyond it in the direction of travel is taken: angle 3.0 and
         * rate 0.2 give 0.5, then ceil(3.5/π) = 2, so 2π.
         */
        static double flatAhead(double angle, double rate) {
            if (Math.abs(rate) < 1.0e-9) return Math.round(angle / Math.PI) * Math.PI;

            double stopping = rate * rate / (2.0 * BRAKE);
            return rate > 0
                    ? Math.ceil((angle + stopping) / Math.PI) * Math.PI
                    : Math.floor((angle - stopping) / Math.PI) * Math.PI;
        }
    }

    /**
     * Goes 23 px to 25.5 px by FOLD_LIFTED, then up to CENTRE by FOLD_RISEN. It holds there until
     * FOLD_DESCENT, is back at 25.5 px by FOLD_DOWN, and returns to 23 px at 1.0.
     */
    public static double foldHeight(double f) {
        // HOVER and HAND_OFF go through px, so the result is in pixels like CENTRE.
        double hover = px(CollapseChoreography.HOVER);
        double handOff = px(CollapseChoreography.HAND_OFF);
        if (f < FOLD_LIFTED) {
            return CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(f, 0.0, FOLD_LIFTED)), hover, handOff);
        }
        if (f < FOLD_RISEN) {
            return CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(f, FOLD_LIFTED, FOLD_RISEN)), handOff, CENTRE);
        }
        if (f < FOLD_DESCENT) {
            return CENTRE;
        }
        if (f < FOLD_DOWN) {
            return CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(f, FOLD_DESCENT, FOLD_DOWN)), CENTRE, handOff);
        }
        return CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(f, FOLD_DOWN, 1.0)), handOff, hover);
    }

    /**
     * Shrinks over 0.38..0.50 and grows back over 0.50..0.60; the turning point matches
     * FOLD_FLASH, where folded becomes true.
     */
    public static double foldScale(double f) {
        if (f < 0.50) {
            return 1.0 - CollapseChoreography.smooth(CollapseChoreography.span(f, 0.38, 0.50));
        }
        return CollapseChoreography.smooth(CollapseChoreography.span(f, 0.50, 0.60));
    }

    public static boolean folded(double f) {
        return f >= FOLD_FLASH;
    }

    /**
     * Zero outside [0.28, 0.64); builds to FOLD_RIFT over 0.28..0.36 and, in the later branch, is
     * cut back over 0.56..0.64.
     */
    public static double foldRift(double f) {
        if (f < 0.28 || f >= 0.64) return 0.0;
        if (f < 0.36) {
            return FOLD_RIFT * CollapseChoreography.smooth(
                    CollapseChoreography.span(f, 0.28, 0.36));
        }
        return FOLD_RIFT * (1.0 - CollapseChoreography.smooth(
                CollapseChoreography.span(f, 0.56, 0.64)));
    }

    /**
     * A warm base from 0.20 at the ends to 0.60 at f = 0.5, plus a triangular flash peaking at
     * FOLD_FLASH and spanning ±0.04. At f = 0.52: 0.2 + 0.4·sin(0.52π) ≈ 0.599, flash 0.5, total ≈
     * 0.849; at 0.50 the sum 1.1 is clamped to 1.
     */
    public static double foldGlow(double f) {
        double warm = 0.20 + 0.40 * Math.sin(Math.PI * CollapseChoreography.clamp01(f));
        double flash = Math.max(0.0, 1.0 - Math.abs(f - FOLD_FLASH) / 0.04);
        return CollapseChoreography.clamp01(warm + 0.5 * flash);
    }

    /**
     * Yaw multiplier during a fold: 1 at both ends, 6 at f = 0.5.
     */
    public static double foldWhirl(double f) {
        double s = Math.sin(Math.PI * CollapseChoreography.clamp01(f));
        return 1.0 + 5.0 * s * s;
    }
}
