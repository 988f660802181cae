package uk.co.quaronix.aerowarptics.collapse;

import java.util.List;

/**
 * The collapse's escalation. Instability rises over the winding from warp
 * pressure, scaled by how little of it the altar holds back.
 *
 * <p>Pure: no rendering, no world reads.</p>
 */
public final class CollapseInstability
{
	/** What a ritual feeds the instability, and how hard the catch holds it. */
	public record Settings(double pressure, double stormFactor, double speedWeight, double shortfallWeight,
			double perStabiliser, double floor) {
		/**
		 * Base pressure 0.6, multiplied by 1.5 in a storm; each stabiliser takes 0.2
		 * off the damping, which never drops below 0.25.
		 */
		public static final Settings DEFAULT = new Settings(0.6, 1.5, 0.4, 0.6, 0.2, 0.25);
	}

	private CollapseInstability()
	{
	}

	/**
	 * Imbalance from the measured leans: the length of the summed offsets divided by
	 * the number of measurements, over the reach.
	 *
	 * @param offsets signed {@code {x, y, z}} distances off neutral, one row per lean
	 *                measurement
	 * @param reach   the distance at which a reading counts as fully flagged
	 * @return 0 neutral … 1 fully flagged; 1 when there is nothing to measure or no reach
	 */
	public static double imbalance(List<double[]> offsets, double reach)
	{
		// With no measurements or no reach, the altar counts as fully flagged, so balance gives it
		// no hold.
		if (offsets.isEmpty() || reach <= 0) return 1;
		double x = 0, y = 0, z = 0;
		for (double[] offset : offsets)
		{
			x += offset[0];
			y += offset[1];
			z += offset[2];
		}
		// Offsets are summed before measuring, so opposite leans cancel. (2,0,0) and (2,0,0) give
		// length 4 over 2 rows, a mean of 2, which is 0.5 at reach 4; (1,0,0) and (-1,0,0) give 0.
		double mean = Math.sqrt(x * x + y * y + z * z) / offsets.size();
		return clamp01(mean / reach);
	}

	/**
	 * How much of the warp pressure actually lands, after the altar's hold. Stabilisers
	 * lower the base down to the floor; imbalance pushes the rest back towards 1.
	 *
	 * @return the settings' floor (fully held) … 1 (no hold)
	 */
	public static double damping(int stabilisers, double imbalance, Settings settings)
	{
		// A negative count counts as none. With the defaults, 2 stabilisers leave 0.6, and 4 leave
		// 0.2, which the floor raises to 0.25.
		double stability = 1.0 - Math.max(0, stabilisers) * settings.perStabiliser();
		double hold = Math.max(settings.floor(), stability);
		// Imbalance blends the hold towards 1. A hold of 0.6 at imbalance 0.5 gives 0.8.
		return hold + (1 - hold) * clamp01(imbalance);
	}

	/**
	 * The pressure this instant feeds the instability: the base pressure (raised in a
	 * storm), plus a share for running below the optimal speed, plus a share for any
	 * essence shortfall.
	 *
	 * @param stormWinding whether the storm factor applies
	 */
	public static double pressure(boolean stormWinding, double speed, double optimalSpeed,
			double essenceShortfall, Settings settings)
	{
		double p = settings.pressure() * (stormWinding ? settings.stormFactor() : 1);
		if (optimalSpeed > 0)
		{
			// Either turning direction counts. At or above the optimal speed this is 0; at 128
			// against 256 it is 0.5, adding 0.2 with the defaults.
			double underspeed = Math.max(0, 1 - Math.abs(speed) / optimalSpeed);
			p += settings.speedWeight() * clamp01(underspeed);
		}
		// With the defaults the most a tick can feed is 0.6 × 1.5 + 0.4 + 0.6 = 1.9.
		return p + settings.shortfallWeight() * clamp01(essenceShortfall);
	}

	/**
	 * Rate of instability growth: the pressure times whatever the altar let through,
	 * neither below zero.
	 */
	public static double rate(double pressure, double damping)
	{
		return Math.max(0, pressure) * Math.max(0, damping);
	}

	/** Adds the rate's given share to the instability, kept within 0 … 1. */
	public static double step(double instability, double rate, double share)
	{
		return clamp01(instability + rate * Math.max(0, share));
	}

	static double clamp01(double value)
	{
		return Math.max(0, Math.min(1, value));
	}
}
