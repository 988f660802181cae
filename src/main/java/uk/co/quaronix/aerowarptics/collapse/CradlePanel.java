package uk.co.quaronix.aerowarptics.collapse;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * What the cradle panel shows: a record of primitives and stacks.
 */
public record CradlePanel(
		BlockPos pos,
		/** {@link #IDLE}, {@link #COLLAPSE} or {@link #FOLD}. */
		int mode,
		/** What the cradle would do next: {@link #IDLE}, {@link #COLLAPSE} or {@link #FOLD}. */
		int next,
		/** The current answer, as a {@link CollapseFailure} ordinal. */
		int failure,
		float progress,
		float instability,
		float heading,
		boolean held,
		int essence,
		int capacity,
		int essenceNeeded,
		float speed,
		float minimumSpeed,
		float optimalSpeed,
		int stabilisers,
		/** The measured lean's signed x and z off neutral. */
		float leanX,
		float leanZ,
		/** The outcome thresholds: settled below the first, spat from the second. */
		float settleBelow,
		float spitAbove,
		List<Offering> offerings,
		/** The product shown; never null. */
		ItemStack result,
		/** The last ritual's answer, as a {@link CollapseFailure} ordinal. */
		int lastFailure,
		/** The last outcome's text, at most {@link #OUTCOME_LENGTH} characters. */
		String lastOutcome)
{
	public static final int IDLE = 0;
	public static final int COLLAPSE = 1;
	public static final int FOLD = 2;
	/** The most offerings the panel carries. */
	public static final int MOST_OFFERINGS = 8;
	/** The longest outcome text the panel carries. */
	public static final int OUTCOME_LENGTH = 16;

	/** One offering and where it lies. */
	public record Offering(ItemStack stack, int x, int z)
	{
	}

	public CollapseFailure failureValue()
	{
		return byOrdinal(failure);
	}

	public CollapseFailure lastFailureValue()
	{
		return byOrdinal(lastFailure);
	}

	/**
	 * A failure by ordinal — an ordinal out of range reads as {@code NONE}, never an
	 * exception.
	 */
	private static CollapseFailure byOrdinal(int ordinal)
	{
		CollapseFailure[] values = CollapseFailure.values();
		// An out-of-range ordinal reads as NONE rather than throwing.
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : CollapseFailure.NONE;
	}

	public boolean ready()
	{
		// Only an idle panel with something to do next and nothing refusing it is ready.
		return mode == IDLE && next != 0 && !failureValue().isFailure();
	}

	public CradlePanel
	{
		// An immutable copy capped at MOST_OFFERINGS. A null list, or a null element, throws here.
		offerings = List.copyOf(offerings.subList(0, Math.min(MOST_OFFERINGS, offerings.size())));
		// cap the text, not just the list
		lastOutcome = lastOutcome == null ? "" : lastOutcome.substring(0, Math.min(OUTCOME_LENGTH, lastOutcome.length()));
		// This keeps result non-null, as the component promises.
		result = result == null ? ItemStack.EMPTY : result;
	}
}
