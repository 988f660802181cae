package uk.co.quaronix.aerowarptics.sunderer;

import uk.co.quaronix.aerowarptics.collapse.CollapseChoreography;

/**
 * The sunderer's sequence as pure time-to-amount maths: no world, no entity. Most of what is
 * seen or heard is derived from {@link #straining} and {@link #breach}.
 *
 * <p>Time is taken in ticks.
 */
public final class SundererChoreography {

	/** Strain at which the orbit begins and the disc starts to spread. */
	public static final double LIFT_END = 0.24;
	/**
	 * Strain after which the seed starts to pulse.
	 */
	public static final double ORBIT_END = 0.8;
	/**
	 * Tick windows for the early gestures.
	 */
	public static final double POINT_FROM = 10.0, POINT_TO = 40.0;
	public static final double SEARCH_FROM = 30.0, SEARCH_TO = 90.0, SEARCH_DIES = 100.0;
	public static final double SEED_FROM = 120.0, SEED_TO = 150.0, SEED_BORN = 0.15,
			SEED_SHARE = 0.35, PULSE_SHARE = 0.06;
	/** Orbital speed, turns across the straining: it starts slow and gathers. */
	public static final double TURNS_STEADY = 1.2, TURNS_GATHERING = 2.2;
	/** Angle the hand's beat adds to the orbit. */
	public static final double HAND_DRIFT = 0.35;
	public static final double DARKEST = 0.8, BRIGHTEST = 12.0;
	/** The most dust thrown up after the breach. */
	public static final double DUST_REACH = 12.0;
	/**
	 * Fractions of breach progress.
	 */
	public static final double IMPLODES_FROM = 0.2, IMPLODES_TO = 0.7, FLASH_PEAK = 0.75;

	private SundererChoreography() {
	}

	/** Strain from 0 to 1 over 500 ticks after tick 160; the hand holds it for a while. */
	public static double straining(double tick, boolean hand) {
		double into = tick - 160.0;
		if (into <= 0.0) return 0.0;
		// With the hand, the strain stands still for 160 ticks once 260 have passed.
		if (hand && into > 260.0) into = 260.0 + Math.max(0.0, into - 260.0 - 160.0);
		return Math.min(1.0, into / 500.0);
	}

	/** Progress through the hand's 160-tick beat. */
	public static double handBeat(double tick, boolean hand) {
		if (!hand) return 0.0;
		double start = SundererSequence.handStart();
		return CollapseChoreography.span(tick, start, start + 160.0);
	}

	/** Whether the hand is out of the fissure. */
	public static boolean handOut(double tick, boolean hand) {
		double beat = handBeat(tick, hand);
		// True only strictly inside the beat.
		return hand && beat > 0.0 && beat < 1.0;
	}

	/** Progress through the 60-tick breach. */
	public static double breach(double tick, boolean hand) {
		double start = SundererSequence.breachStart(hand);
		return CollapseChoreography.span(tick, start, start + 60.0);
	}

	/**
	 * A hush across the hand's beat: it quiets the hum, settles the light and eases the pull,
	 * and is over by the end of the beat.
	 */
	static double handHush(double tick, boolean hand) {
		double beat = handBeat(tick, hand);
		// The hush rises over the first 12% of the beat and falls over the last 10%.
		return CollapseChoreography.smooth(CollapseChoreography.span(beat, 0.0, 0.12))
				* (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(beat, 0.9, 1.0)));
	}

	/**
	 * 0 until strain reaches LIFT_END, 1 at full strain.
	 */
	public static double orbiting(double tick, boolean hand) {
		return CollapseChoreography.span(straining(tick, hand), LIFT_END, 1.0);
	}

	/** The pointing gesture, rising early and fading as the seed is born. */
	public static double point(double tick) {
		return CollapseChoreography.smooth(CollapseChoreography.span(tick, POINT_FROM, POINT_TO))
				* (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(tick, SEED_FROM, SEED_TO)));
	}

	/** The searching, rising after the pointing begins and dying before the seed. */
	public static double search(double tick) {
		return CollapseChoreography.smooth(CollapseChoreography.span(tick, SEARCH_FROM, SEARCH_TO))
				* (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(tick, SEARCH_DIES, SEED_FROM)));
	}

	/**
	 * The held lens climbs to at most 0.85. During the breach it eases to 1 by IMPLODES_TO, then
	 * closes by 0.85.
	 */
	public static double lens(double tick, boolean hand) {
		double b = breach(tick, hand);
		double held = 0.35 * CollapseChoreography.smooth(CollapseChoreography.span(tick, POINT_TO, 160.0))
				+ 0.5 * CollapseChoreography.smooth(straining(tick, hand));
		return CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(b, 0.0, IMPLODES_TO)), held, 1.0)
				* (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(b, IMPLODES_TO, 0.85)));
	}

	public static double seed(double tick, boolean hand, double size, int count) {
		double born = SEED_BORN * CollapseChoreography.smooth(CollapseChoreography.span(tick, SEED_FROM, SEED_TO));
		// Growth starts from SEED_BORN, so at full strain the seed is SEED_SHARE × size. For small
		// sizes this goes negative; the max below clamps it.
		double grown = (SEED_SHARE * size - SEED_BORN) * CollapseChoreography.smooth(straining(tick, hand));
		double swell = PULSE_SHARE * size * pulse(tick, hand, count);
		return Math.max(0.0, born + grown + swell) * (1.0 - implosion(tick, hand));
	}

	/** The seed's size where it peaks: base plus the swell the beats add on top. */
	public static double largestSeed(double size) {
		// The pulse peaks at 1, so this is the largest value seed returns.
		return SEED_SHARE * size + PULSE_SHARE * size;
	}

	public static double pulse(double tick, boolean hand, int count) {
		double s = straining(tick, hand);
		if (s <= ORBIT_END || count <= 0) return 0.0;
		// count pulses share the strain from 0.8 to 1. Each is a sin² hump that is zero at its
		// ends: with count 4, each spans 0.05 of strain.
		double through = CollapseChoreography.span(s, ORBIT_END, 1.0) * count;
		double phase = through - Math.floor(through);
		return Math.sin(Math.PI * phase) * Math.sin(Math.PI * phase);
	}

	/** The crush into the mouth during the breach. */
	public static double implosion(double tick, boolean hand) {
		return CollapseChoreography.smooth(CollapseChoreography.span(breach(tick, hand), IMPLODES_FROM, IMPLODES_TO));
	}

	/** How far the inner disc is spread: it opens after the lift and closes near full strain. */
	public static double disc(double tick, boolean hand) {
		double s = straining(tick, hand);
		return CollapseChoreography.smooth(CollapseChoreography.span(s, LIFT_END, 0.4))
				* (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(s, 0.86, 1.0)));
	}

	/** The orbit angle: gathering speed, plus the drift the hand lends over its beat. */
	public static double orbitAngle(double tick, boolean hand) {
		double o = orbiting(tick, hand);
		// At full orbit the angle is 2π × 3.4, so 3.4 turns. The hand adds up to HAND_DRIFT
		// radians.
		return Math.PI * 2.0 * (TURNS_STEADY * o + TURNS_GATHERING * o * o)
				+ HAND_DRIFT * handBeat(tick, hand);
	}

	/** How dark it gets: deepening with the strain and the hush, peaking in the breach, then gone. */
	public static double darkness(double tick, boolean hand) {
		double held = 0.15 * CollapseChoreography.smooth(CollapseChoreography.span(tick, 0, 160))
				+ 0.45 * CollapseChoreography.smooth(straining(tick, hand))
				+ 0.15 * handHush(tick, hand);
		double b = breach(tick, hand);
		return CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(b, 0.0, 0.7)), held, 0.8)
				* (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(b, 0.7, 1.0)));
	}

	/** Continuous source light level, held at six during the hush and fading out in the breach. */
	public static double light(double tick, boolean hand) {
		// Light rises from 4 to 8 over the first 160 ticks. Strain adds up to 4 more, for a peak
		// of 12.
		double reaching = CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(tick, 0, 160)), 4.0, 8.0);
		double held = reaching + 4.0 * CollapseChoreography.smooth(straining(tick, hand));
		// The hush draws light toward 6.
		held = CollapseChoreography.lerp(handHush(tick, hand), held, 6.0);
		return held * (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(breach(tick, hand), 0.0, 0.5)));
	}

	/** The machine light stage, the quantised {@link #light}. */
	public static int lightStage(double tick, boolean hand) {
		// Rounded quarters clamped to 0–3: light 8 gives 2, 12 gives 3, 5.9 gives 1.
		return (int) Math.max(0L, Math.min(3L, Math.round(light(tick, hand) / 4.0)));
	}

	/**
	 * The mouth's pull on nearby entities: gathers with the strain, eases during the hand's
	 * hush, and stops as the breach begins.
	 */
	public static double pull(double tick, boolean hand) {
		// The hush cuts the pull by at most 70%.
		return CollapseChoreography.smooth(straining(tick, hand)) * (1.0 - 0.7 * handHush(tick, hand))
				* (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(breach(tick, hand), 0.0, 0.2)));
	}

	/** Hum pitch, falling early on and rising again with the strain. */
	public static double humPitch(double tick, boolean hand) {
		double falling = CollapseChoreography.lerp(CollapseChoreography.smooth(CollapseChoreography.span(tick, 90, 150)), 1.0, 0.6);
		return CollapseChoreography.lerp(CollapseChoreography.smooth(straining(tick, hand)), falling, 1.5);
	}

	/** Hum volume: fading in, quieted by the hush, cut as the breach begins. */
	public static double humVolume(double tick, boolean hand) {
		return CollapseChoreography.smooth(CollapseChoreography.span(tick, 0, 20))
				* (1.0 - 0.8 * handHush(tick, hand))
				* (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(breach(tick, hand), 0.0, 0.15)));
	}

	/** A brief flash at the mouth as it tears. */
	public static double flash(double tick, boolean hand) {
		double b = breach(tick, hand);
		return CollapseChoreography.smooth(CollapseChoreography.span(b, IMPLODES_TO, FLASH_PEAK))
				* (1.0 - CollapseChoreography.smooth(CollapseChoreography.span(b, FLASH_PEAK, 1.0)));
	}

	/** Dust thrown up once the breach has torn, growing to {@link #DUST_REACH}. */
	public static double dust(double tick, boolean hand) {
		return DUST_REACH * CollapseChoreography.smooth(CollapseChoreography.span(breach(tick, hand), IMPLODES_TO, 1.0));
	}

	public static boolean torn(double tick, boolean hand) {
		// Torn exactly where the implosion completes and the flash begins.
		return breach(tick, hand) >= IMPLODES_TO;
	}

}
