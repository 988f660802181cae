package uk.co.quaronix.aerowarptics.collapse;

/**
 * The cradle's fold rules, with no Minecraft in them.
 */
public final class CradleFold
{
	/** The most crafts one fold makes. */
	public static final int MOST = 16;
	/** The floor under any fold's ticks. */
	public static final int SHORTEST = 100;

	private CradleFold()
	{
	}

	/** Every check before a fold starts, in the order they are reported. */
	public record Preflight(boolean busy, boolean aboardShip, boolean holding, int crafts,
			int room, int essenceHeld, int essencePer, double speed, double minimumSpeed)
	{
	}

	/** The first failing check, or {@link CollapseFailure#NONE}. */
	public static CollapseFailure preflight(Preflight check)
	{
		if (check.busy()) return CollapseFailure.BUSY;
		if (check.aboardShip()) return CollapseFailure.ABOARD_SHIP;
		// A cradle holding nothing reports NO_CORE.
		if (!check.holding()) return CollapseFailure.NO_CORE;
		if (check.crafts() <= 0) return CollapseFailure.NO_FOLD;
		if (check.room() <= 0) return CollapseFailure.NO_ROOM;
		// An essencePer of 0 or less means the fold is free, so held essence is not checked.
		if (check.essencePer() > 0 && check.essenceHeld() < check.essencePer())
			return CollapseFailure.NOT_ENOUGH_ESSENCE;
		if (Math.abs(check.speed()) < check.minimumSpeed()) return CollapseFailure.NOT_TURNING;
		return CollapseFailure.NONE;
	}

	/**
	 * The batch this fold makes: the crafts available, capped by the room left, by
	 * {@link #MOST} and, when essence is charged, by what the held essence pays for.
	 */
	public static int count(Preflight check)
	{
		int crafts = Math.min(MOST, Math.min(check.crafts(), check.room()));
		// Integer division: 25 held at 10 per craft pays for 2.
		if (check.essencePer() > 0) crafts = Math.min(crafts, check.essenceHeld() / check.essencePer());
		// A negative craft count or negative room becomes 0.
		return Math.max(0, crafts);
	}

	/** The fold's duration: the recipe's processing time, floored at {@link #SHORTEST}. */
	public static int ticks(int processingTime)
	{
		return Math.max(SHORTEST, processingTime);
	}

	/**
	 * How many crafts fit in the output: none if it holds a different item, otherwise
	 * the free space divided by the items per craft. {@link #MOST} when a craft
	 * yields nothing.
	 */
	public static int room(int contents, boolean same, int perCraft, int limit)
	{
		// A craft that yields nothing never fills the output.
		if (perCraft <= 0) return MOST;
		if (contents > 0 && !same) return 0;
		// A limit of 64 holding 10, at 4 per craft, leaves room for 13. Contents over the limit
		// give 0.
		return Math.max(0, (limit - contents) / perCraft);
	}
}
