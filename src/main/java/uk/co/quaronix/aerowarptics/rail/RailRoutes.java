/*
 * Graph searches over plain values, with no game state, and each is breadth-first. sides labels
 * connected groups of nodes. plan finds the fewest hops between sides through heads, using either
 * existing partner links or new links. needed tells whether one join is the only path for some
 * journey.
 */
package uk.co.quaronix.aerowarptics.rail;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class RailRoutes {

    private RailRoutes() {
    }

    /**
     * Group ids start at 0 in the iteration order of nodes, and neighbours outside nodes are
     * labelled too. A step from at to other is refused when cut(at, other) holds. This is tested
     * only in the direction walked, so a one-way cut can still be crossed from the other side.
     */
    public static <N> Map<N, Integer> sides(Collection<N> nodes, Function<N, Collection<N>> neighbours, BiPredicate<N, N> cut) {
        Map<N, Integer> side = new LinkedHashMap<>();
        int next = 0;
        Deque<N> frontier = new ArrayDeque<>();
        for (N start : nodes) {
            if (side.containsKey(start)) continue;
            int id = next++;
            side.put(start, id);
            frontier.add(start);
            while (!frontier.isEmpty()) {
                N at = frontier.poll();
                Collection<N> around = neighbours.apply(at);
                if (around == null) continue;
                for (N other : around) {
                    if (other == null || side.containsKey(other) || cut.test(at, other)) continue;
                    side.put(other, id);
                    frontier.add(other);
                }
            }
        }
        return side;
    }

    /**
     * A link endpoint on a side, belonging to a gate; partner is the head it is already linked to,
     * and locked bars it from new links.
     */
    public record Head(UUID id, UUID gate, int side, @Nullable UUID partner, boolean locked) {
    }

    public record Hop(UUID from, UUID to, boolean existing) {
    }

    @FunctionalInterface
    public interface MayLink {
        boolean test(Head first, Head second);
    }

    /**
     * Returns an empty list when from is already a target, and an empty Optional when no target is
     * reachable. Each side is recorded once, at first reach, so the hops found are fewest. When
     * head ids repeat, byId keeps the last.
     */
    public static Optional<List<Hop>> plan(int from, Set<Integer> targets, Collection<Head> heads, MayLink mayLink) {
        if (targets.contains(from)) return Optional.of(List.of());
        Map<UUID, Head> byId = new HashMap<>();
        Map<Integer, List<Head>> onSide = new HashMap<>();
        for (Head head : heads) {
            byId.put(head.id(), head);
            onSide.computeIfAbsent(head.side(), key -> new ArrayList<>()).add(head);
        }
        Map<Integer, Reached> reached = new HashMap<>();
        reached.put(from, new Reached(null, null, null));
        Deque<Integer> frontier = new ArrayDeque<>();
        frontier.add(from);
        while (!frontier.isEmpty()) {
            int side = frontier.poll();
            // A route never leaves a side by the head it arrived through.
            UUID enteredBy = reached.get(side).enteredBy();
            List<Head> here = onSide.getOrDefault(side, List.of());
            // Existing links are tried before opening new ones.
            for (Head head : here) {
                if (head.id().equals(enteredBy) || head.partner() == null) continue;
                Head partner = byId.get(head.partner());
                if (partner == null || reached.containsKey(partner.side()) || !mayLink.test(head, partner)) continue;
                reached.put(partner.side(), new Reached(side, new Hop(head.id(), partner.id(), true), partner.id()));
                if (targets.contains(partner.side())) return Optional.of(path(reached, partner.side()));
                frontier.add(partner.side());
            }
            // A new link needs both heads unlocked, on different sides and gates, not already
            // partners, and passed by mayLink. A locked head can still use its existing link.
            for (Head head : here) {
                if (head.id().equals(enteredBy) || head.locked()) continue;
                for (Head other : heads) {
                    if (other.side() == side || other.locked() || other.gate().equals(head.gate())
                            || other.id().equals(head.partner()) || reached.containsKey(other.side())
                            || !mayLink.test(head, other)) continue;
                    reached.put(other.side(), new Reached(side, new Hop(head.id(), other.id(), false), other.id()));
                    if (targets.contains(other.side())) return Optional.of(path(reached, other.side()));
                    frontier.add(other.side());
                }
            }
        }
        return Optional.empty();
    }

    private record Reached(@Nullable Integer previous, @Nullable Hop hop, @Nullable UUID enteredBy) {
    }

    /**
     * Follows back-pointers to the start, whose hop is null, then reverses, so a route 0 to 1 to 2
     * reads [0→1, 1→2].
     */
    private static List<Hop> path(Map<Integer, Reached> reached, int end) {
        List<Hop> hops = new ArrayList<>();
        for (Reached step = reached.get(end); step != null && step.hop() != null;
             step = step.previous() == null ? null : reached.get(step.previous())) {
            hops.add(step.hop());
        }
        Collections.reverse(hops);
        return hops;
    }

    public record Join(int one, int other) {
    }

    public record Journey(int from, int to) {
    }

    // True when removing the link breaks a journey that is otherwise possible.
    public static boolean needed(Collection<Join> joins, Join link, Collection<Journey> journeys) {
        for (Journey journey : journeys) {
            if (journey.from() == journey.to()) continue;
            if (!connected(joins, null, journey)) continue;
            if (!connected(joins, link, journey)) return true;
        }
        return false;
    }

    /**
     * Joins count both ways, and only the first join equal to without is dropped. Record equality
     * compares fields in order, so Join(3, 2) does not match Join(2, 3).
     */
    private static boolean connected(Collection<Join> joins, @Nullable Join without, Journey journey) {
        Map<Integer, List<Integer>> around = new HashMap<>();
        boolean skipped = false;
        for (Join join : joins) {
            if (!skipped && join.equals(without)) {
                skipped = true;
                continue;
            }
            around.computeIfAbsent(join.one(), key -> new ArrayList<>()).add(join.other());
            around.computeIfAbsent(join.other(), key -> new ArrayList<>()).add(join.one());
        }
        Set<Integer> seen = new HashSet<>();
        Deque<Integer> frontier = new ArrayDeque<>();
        frontier.add(journey.from());
        seen.add(journey.from());
        while (!frontier.isEmpty()) {
            int side = frontier.poll();
            if (side == journey.to()) return true;
            for (int next : around.getOrDefault(side, List.of())) {
                if (seen.add(next)) frontier.add(next);
            }
        }
        return false;
    }
}
