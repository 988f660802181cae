package uk.co.quaronix.aerowarptics.plotter;

/**
 * The plotter's turning machinery: the measuring aim and the disc's spin, plus the glow and
 * easing helpers. No Minecraft types.
 */
public final class PlotterWorks {

	private PlotterWorks() {}

	// === Aiming =============================================================================

	/** The largest turn of the aim per tick, in radians. */
	public static final double TURN_RATE = Math.toRadians(3);

	/** How close the aim has to be to its target to count as settled. */
	private static final double AIMED = Math.toRadians(1);

	/**
	 * The measuring aim, turned toward its target at no more than {@link #TURN_RATE} a tick.
	 *
	 * <p>
	 * {@code yaw} is unbounded, so each step takes the shortest turn ({@link PlotterWorks#wrap}).
	 */
	public static final class Aim {

		/**
		 * Radians; the last values feed the between-tick interpolation.
		 */
		private double yaw, pitch;
		private double lastYaw, lastPitch;
		private boolean placed;

		/** Turns a tick's worth of aim toward the wanted yaw and pitch, in degrees. */
		public void tick(double wantedYaw, double wantedPitch) {
			double toYaw = Math.toRadians(wantedYaw);
			double toPitch = Math.toRadians(wantedPitch);
			// The first tick places the aim straight on its target.
			if (!placed) {
				// The last values are set too, so the first frame does not sweep in from zero.
				lastYaw = yaw = toYaw;
				lastPitch = pitch = toPitch;
				placed = true;
				return;
			}
			lastYaw = yaw;
			lastPitch = pitch;
			// Yaw wraps to the shortest turn but pitch does not, so pitch moves directly toward
			// its target.
			yaw += clamp(wrap(toYaw - yaw), -TURN_RATE, TURN_RATE);
			pitch += clamp(toPitch - pitch, -TURN_RATE, TURN_RATE);
			// Renormalized in whole turns so a long run of re-aims keeps its precision.
			if (Math.abs(yaw) > SPIN_WRAP) {
				// Shifts yaw into [0, 2pi); lastYaw moves by the same amount, so the interpolated
				// frame is unchanged.
				double turns = Math.floor(yaw / TAU) * TAU;
				yaw -= turns;
				lastYaw -= turns;
			}
		}

		/** The aim as seen this frame, in radians. */
		public double yaw(float partial) { return lastYaw + (yaw - lastYaw) * partial; }
		public double pitch(float partial) { return lastPitch + (pitch - lastPitch) * partial; }

		/** Whether the aim has come within a degree of the wanted yaw and pitch. */
		public boolean settled(double wantedYaw, double wantedPitch) {
			// An aim that has never been placed is never settled.
			return placed && Math.abs(wrap(Math.toRadians(wantedYaw) - yaw)) < AIMED
					&& Math.abs(Math.toRadians(wantedPitch) - pitch) < AIMED;
		}
	}

	/** The turntable's yaw for a bearing: the bearing reversed. */
	public static double turntableYaw(double bearingYaw) {
		return -bearingYaw;
	}

	// === The disc's spin ====================================================================

	/** The disc's spin, easing its rate toward the wanted one. */
	public static final class Spin {

		private double angle, last, rate;

		/** Closes a fraction of the gap to the wanted rate, then turns the disc by it. */
		public void tick(double wantedRate) {
			// Closes 4% of the gap each tick: from rest toward 0.42 the first tick gives 0.0168.
			rate += (wantedRate - rate) * 0.04;
			last = angle;
			angle += rate;
			// Angle and last shift together, so the frame's interpolation sees no jump. Only the
			// upward bound is checked, and every rate in spinRate is positive.
			if (angle > SPIN_WRAP) {
				angle -= SPIN_WRAP;
				last -= SPIN_WRAP;
			}
		}

		/** The disc's turn as seen this frame, in radians, between ticks. */
		public double angle(float partial) {
			return last + (angle - last) * partial;
		}

		/** The spin this moment, in radians a tick. */
		public double rate() {
			return rate;
		}
	}

	// === The rig ============================================================================

	/** Where a state wants the disc's spin to settle, in radians a tick. */
	public static double spinRate(PlotterState state, double charge) {
		return switch (state) {
			case IDLE -> 0.004;
			// Half charge gives 0.02 + 0.15 = 0.17.
			case CHARGING -> 0.02 + 0.30 * clamp(charge, 0, 1);
			case REACHING -> 0.34;
			case OPEN -> 0.42;
			case CLOSING -> 0.015;
		};
	}

	/**
	 * How bright the glow is for this state and moment.
	 *
	 * <p>
	 * {@code stateTicks} is only read for {@link PlotterState#CLOSING}, where it drives the fade
	 * over {@link #CLOSE_TICKS}.
	 */
	public static double glow(PlotterState state, double charge, int stateTicks, double time) {
		return switch (state) {
			case IDLE -> 0.14 + 0.05 * Math.sin(time * 0.06);
			case CHARGING -> 0.20 + 0.70 * clamp(charge, 0, 1) + 0.05 * Math.sin(time * 0.30);
			case REACHING -> 0.85 + 0.15 * Math.sin(time * 0.50);
			case OPEN -> 1.0;
			// Fades from 1.0 to 0.14 at CLOSE_TICKS, which is IDLE's base glow, so the handoff is
			// smooth.
			case CLOSING -> 1.0 - 0.86 * smooth(stateTicks / (double) CLOSE_TICKS);
		};
	}

	/** The OPEN window's progress, {@code 0..1}, from its tick count. */
	public static double window(int stateTicks, int openTicks) {
		// A zero or negative length counts as already done, which avoids dividing by zero.
		return openTicks <= 0 ? 1.0 : clamp(stateTicks / (double) openTicks, 0, 1);
	}

	public static final double PINION_RATIO = 1.0;

	/** How long the rift takes to open, in ticks. */
	public static final int OPEN_TICKS = 30;

	/** How long the rift takes to close, in ticks. */
	public static final int CLOSE_TICKS = 40;

	/** The inner ring's spin, in multiples of the bearing. */
	public static final double RING_B_RATE = 1.4;

	/** The outer ring's spin, in multiples of the bearing. */
	public static final double RING_C_RATE = 1.9;

	// === Shared =============================================================================

	private static final double TAU = 2 * Math.PI;

	/** The bound past which angles are brought back by whole turns. */
	private static final double SPIN_WRAP = 6283.185307179586;

	/** Shortest signed turn, in {@code [-pi, pi]}. */
	public static double wrap(double radians) {
		// Java's % keeps the dividend's sign, so r lies in (-2pi, 2pi) before folding: 3pi/2
		// becomes -pi/2.
		double r = radians % TAU;
		if (r > Math.PI)
			r -= TAU;
		else if (r < -Math.PI)
			r += TAU;
		return r;
	}

	/** Hermite ease-in-out over a 0..1 progress. */
	public static double smooth(double t) {
		double x = clamp(t, 0, 1);
		// 0.5 maps to 0.5, and the slope is zero at both ends.
		return x * x * (3 - 2 * x);
	}

	private static double clamp(double v, double lo, double hi) {
		// If lo exceeds hi, this returns lo.
		return Math.max(lo, Math.min(hi, v));
	}
}
