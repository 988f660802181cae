package uk.co.quaronix.aerowarptics.collapse;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The collapse's rules, with no Minecraft in them.
 */
public final class CollapseRules
{
	/** Progress at which the spin-up ends. */
	public static final double SPIN_UP_END = 0.1;
	/** Progress at which the opening ends and the winding begins. */
	public static final double OPENING_END = 0.3;
	/** Progress at which the winding ends and the collapse fires. */
	public static final double WINDING_END = 0.95;
	/** A storm ritual runs this fraction of the normal ticks. */
	public static final double STORM_LENGTH = 0.6;
	/** The floor under any recipe's ritual ticks. */
	public static final int SHORTEST_RITUAL = 100;

	private CollapseRules()
	{
	}

	/** A ritual's phases; its failures are {@link CollapseFailure}'s. */
	public enum Phase { SPIN_UP, OPENING, WINDING, COLLAPSE }

	/** How a finished collapse answers. */
	public enum Outcome implements StringRepresentable
	{
		SETTLED,
		FLUNG,
		SPAT;

		/** The serialized form: the lower-case name. */
		public String id()
		{
			// Locale.ROOT keeps the id the same whatever the default locale is.
			return name().toLowerCase(Locale.ROOT);
		}

		@Override
		public String getSerializedName()
		{
			return id();
		}
	}

	/** Every check before a ritual starts, in the order they are reported. */
	public record Preflight(boolean running, boolean aboardShip, boolean hasCore, boolean hasHeart,
			boolean recipeMatched, int essenceHeld, int essenceNeeded, double speed, double minimumSpeed)
	{
	}

	/** The first failing check, or {@link CollapseFailure#NONE}. */
	public static CollapseFailure preflight(Preflight check)
	{
		// The checks run in report order, and only the first failure is returned.
		if (check.running()) return CollapseFailure.BUSY;
		if (check.aboardShip()) return CollapseFailure.ABOARD_SHIP;
		if (!check.hasCore()) return CollapseFailure.NO_CORE;
		if (!check.hasHeart()) return CollapseFailure.NO_HEART;
		if (!check.recipeMatched()) return CollapseFailure.NO_RECIPE;
		if (check.essenceHeld() < check.essenceNeeded()) return CollapseFailure.NOT_ENOUGH_ESSENCE;
		// Either turning direction counts.
		if (Math.abs(check.speed()) < check.minimumSpeed()) return CollapseFailure.TOO_SLOW;
		return CollapseFailure.NONE;
	}

	/**
	 * The ritual's tick count: the recipe's processing time floored at
	 * {@link #SHORTEST_RITUAL}, shortened by {@link #STORM_LENGTH} in a storm, and
	 * never under 50.
	 */
	public static int ritualTicks(int processingTime, boolean storm)
	{
		// The floor applies before the storm cut. 300 ticks in a storm gives 180, and 40 gives 100
		// × 0.6 = 60.
		double ticks = Math.max(SHORTEST_RITUAL, processingTime) * (storm ? STORM_LENGTH : 1.0);
		return Math.max(50, (int) Math.round(ticks));
	}

	/**
	 * The phase for a progress fraction: {@code progress < SPIN_UP_END} is spin-up,
	 * {@code < OPENING_END} opening, {@code < WINDING_END} winding, and everything
	 * from there on is collapse.
	 */
	public static Phase phase(double progress)
	{
		// Each boundary belongs to the later phase, so exactly 0.3 is winding.
		if (progress < SPIN_UP_END) return Phase.SPIN_UP;
		if (progress < OPENING_END) return Phase.OPENING;
		if (progress < WINDING_END) return Phase.WINDING;
		return Phase.COLLAPSE;
	}

	/**
	 * Share of the essence due at {@code progress}: nothing before the spin-up ends,
	 * all of it by the winding's end.
	 */
	public static double essenceDue(double progress)
	{
		// Linear from 0 at 0.1 to 1 at 0.95; progress 0.525 is due half.
		return CollapseInstability.clamp01((progress - SPIN_UP_END) / (WINDING_END - SPIN_UP_END));
	}

	/**
	 * How the collapse answers for its instability: settled below {@code settleBelow},
	 * flung below {@code spitAbove}, spat otherwise.
	 */
	public static Outcome outcome(double instability, double settleBelow, double spitAbove)
	{
		if (instability < settleBelow) return Outcome.SETTLED;
		// If spitAbove is at or below settleBelow, there is no flung band and anything not settled
		// is spat.
		return instability < Math.max(settleBelow, spitAbove) ? Outcome.FLUNG : Outcome.SPAT;
	}
}
