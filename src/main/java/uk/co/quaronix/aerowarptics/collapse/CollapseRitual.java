package uk.co.quaronix.aerowarptics.collapse;

/**
 * The collapse ritual, with no Minecraft in it: a fixed number of ticks that only
 * advance while the drive turns fast enough, with instability climbing during the
 * winding phase. The caller drives it with one {@link #tick} per interval.
 */
public final class CollapseRitual
{
	/** What the ritual reads for one tick of it. */
	public record Conditions(double speed, double minimumSpeed, double optimalSpeed,
			boolean storm, double shortfall, int stabilisers, double imbalance)
	{
	}

	/** What happened this tick. */
	public enum Step { HELD, ADVANCED, COMPLETE }

	private final int length;
	private int elapsed;
	private double instability;
	/** Ticks since the ritual last resumed; the ritual holds for a grace period after. */
	private int sinceResume;

	public CollapseRitual(int length)
	{
		this(length, 0, 0);
	}

	/** A ritual mid-stride, as a block-entity reloads it. */
	public CollapseRitual(int length, int elapsed, double instability)
	{
		// The length is at least 1, so progress never divides by zero.
		this.length = Math.max(1, length);
		this.elapsed = Math.max(0, Math.min(elapsed, this.length));
		this.instability = CollapseInstability.clamp01(instability);
		// A ritual reloaded mid-stride starts inside the grace window, while a fresh one starts
		// outside it. Going by the raw elapsed argument, a negative value counts as fresh.
		this.sinceResume = elapsed > 0 ? 0 : Integer.MAX_VALUE;
	}

	/** Restart the grace window. */
	public void resume()
	{
		sinceResume = 0;
	}

	/**
	 * Advance one tick. Holds while the resume grace has not elapsed or the speed is
	 * under the minimum; completes after {@code length} advancing ticks.
	 *
	 * @param resumeGrace ticks after resuming before the ritual advances again
	 */
	public Step tick(Conditions conditions, int resumeGrace, CollapseInstability.Settings settings)
	{
		// A completed ritual keeps answering COMPLETE and changes nothing.
		if (elapsed >= length) return Step.COMPLETE;
		// held ticks during the grace window don't count toward the ritual
		if (sinceResume < resumeGrace)
		{
			sinceResume++;
			return Step.HELD;
		}
		// A held tick keeps its progress and instability.
		if (Math.abs(conditions.speed()) < conditions.minimumSpeed()) return Step.HELD;
		// The phase is judged before the increment. With length 100, the ticks from elapsed 30
		// through 94 wind, which is 65 ticks.
		double before = progress();
		elapsed++;
		// only winding ticks climb the instability, each by its share of the winding
		if (CollapseRules.phase(before) == CollapseRules.Phase.WINDING)
		{
			double pressure = CollapseInstability.pressure(conditions.storm(), conditions.speed(),
					conditions.optimalSpeed(), conditions.shortfall(), settings);
			double damping = CollapseInstability.damping(
					conditions.stabilisers(), conditions.imbalance(), settings);
			// Each winding tick adds rate/winding, so a steady rate adds about the whole rate over
			// the winding. The max guards very short rituals.
			double winding = length * (CollapseRules.WINDING_END - CollapseRules.OPENING_END);
			instability = CollapseInstability.step(instability,
					CollapseInstability.rate(pressure, damping), 1.0 / Math.max(1, winding));
		}
		return elapsed >= length ? Step.COMPLETE : Step.ADVANCED;
	}

	/**
	 * The instability the ritual is heading to if the current conditions hold for
	 * the rest of the winding.
	 */
	public double heading(Conditions conditions, CollapseInstability.Settings settings)
	{
		double pressure = CollapseInstability.pressure(conditions.storm(), conditions.speed(),
				conditions.optimalSpeed(), conditions.shortfall(), settings);
		double damping = CollapseInstability.damping(
				conditions.stabilisers(), conditions.imbalance(), settings);
		// The share of the winding still ahead: 1 before it starts, 0 after it ends, 0.5 at
		// progress 0.625.
		double climbLeft = CollapseInstability.clamp01(
				(CollapseRules.WINDING_END - Math.max(progress(), CollapseRules.OPENING_END))
				/ (CollapseRules.WINDING_END - CollapseRules.OPENING_END));
		double rate = CollapseInstability.rate(pressure, damping);
		return CollapseInstability.clamp01(instability + rate * climbLeft);
	}

	public double progress()
	{
		return (double) elapsed / length;
	}

	public CollapseRules.Phase phase()
	{
		return CollapseRules.phase(progress());
	}

	public double instability()
	{
		return instability;
	}

	public int length()
	{
		return length;
	}

	public int elapsed()
	{
		return elapsed;
	}
}
