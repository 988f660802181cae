package uk.co.quaronix.aerowarptics.siphon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * How much each key has already drawn in the current period, so that repeated
 * draws against one key share a single budget.
 */
public final class RainLedger {

    /** key → [period, amount already taken in that period]. */
    private final Map<Object, long[]> drawn = new HashMap<>();

    /**
     * Claim up to {@code wanted} from {@code key}, budgeted against
     * {@code draughtBudget} for the period {@code tick}.
     *
     * @return what was granted - never more than {@code wanted}, and never so
     *         much that this period's grants sum past {@code draughtBudget}.
     *         Zero when the period's budget is spent.
     */
    public int take(Object key, long tick, int wanted, int draughtBudget) {
        long[] entry = drawn.get(key);
        // A different tick, older or newer, starts a fresh entry, so only the latest period per
        // key is kept.
        if (entry == null || entry[0] != tick) {
            entry = new long[]{ tick, 0L };
            drawn.put(key, entry);
        }

        // This is zero once the budget is spent or is negative. With budget 100, 70 taken and 50
        // wanted, 30 is granted.
        int left = (int) Math.max(0L, draughtBudget - entry[1]);
        // A negative wanted grants nothing rather than giving budget back.
        int granted = Math.max(0, Math.min(left, wanted));
        entry[1] += granted;
        return granted;
    }

    /** Drop entries from periods before {@code tick}. */
    public void forgetBefore(long tick) {
        for (Iterator<long[]> it = drawn.values().iterator(); it.hasNext(); ) {
            // The comparison is strict, so entries for tick itself are kept.
            if (it.next()[0] < tick) it.remove();
        }
    }

    public int size() {
        return drawn.size();
    }
}
