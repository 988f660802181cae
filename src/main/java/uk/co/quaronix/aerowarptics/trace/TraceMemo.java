package uk.co.quaronix.aerowarptics.trace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Remembers what each subject last said, so only a subject's transitions are re-said — shared by the
 * server's {@link Trace} and the client's {@link ClientTrace}.
 */
public final class TraceMemo {
    private final Map<String, String> said;

    public TraceMemo(int capacity) {
        // A capacity of zero or less still keeps one subject.
        final int cap = Math.max(1, capacity);
        // Access-ordered LRU: once over capacity, the least recently used subject is dropped.
        this.said = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                // An evicted subject's next state counts as a change again.
                return size() > cap;
            }
        };
    }

    /**
     * True when {@code subject}'s rendered state differs from the last one remembered — and remembers
     * it. A subject's first state is a change.
     */
    public synchronized boolean changed(String subject, String now) {
        // put returns the previous state. A first non-null state differs from the missing one, but
        // a first null state does not count as a change.
        return !Objects.equals(said.put(subject, now), now);
    }

    public synchronized void clear() {
        said.clear();
    }

    public synchronized int size() {
        return said.size();
    }
}
