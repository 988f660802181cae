package uk.co.quaronix.aerowarptics.warpnet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Builds and steps a warp network filter list. Holds no state.
 *
 * <p>A network is offered by its name, but applied by its id.
 */
public final class NetworkFilter {

    /** Sorts the filter list: by name without case, then by id so two names that fold together still order. */
    public static final Comparator<NetworkOption> BY_NAME =
        Comparator.comparing(NetworkOption::name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(option -> option.id().toString());

    private NetworkFilter() {
    }

    /**
     * Builds the option list a filter is stepped through, from the given network ids and a way
     * of naming one. Null ids and ids with no name or a blank name are dropped. Ties in name
     * break on id.
     */
    public static List<NetworkOption> options(Collection<UUID> networks,
                                              Function<UUID, String> names) {
        // The LinkedHashSet drops duplicate ids but keeps first-seen order; the later sort decides
        // the final order.
        Set<UUID> distinct = new LinkedHashSet<>(networks);
        // A LinkedHashSet holds one null, so a single remove clears every null id.
        distinct.remove(null);
        List<NetworkOption> options = new ArrayList<>();
        for (UUID network : distinct) {
            String name = names.apply(network);
            if (name != null && !name.isBlank()) {
                options.add(new NetworkOption(network, name));
            }
        }
        // Sorting runs only after unnamed ids are dropped.
        options.sort(BY_NAME);
        return options;
    }

    /**
     * The requested filter where {@code options} still offers it, the unfiltered list where it
     * does not.
     */
    @Nullable
    public static UUID applied(List<NetworkOption> options, @Nullable UUID wanted) {
        // A filter whose network has left the options falls back to no filter.
        return indexOf(options, wanted) < 0 ? null : wanted;
    }

    /** The next network in the option list, wrapping to the unfiltered list after the last one. */
    @Nullable
    public static UUID next(List<NetworkOption> options, @Nullable UUID current) {
        return step(options, current, 1);
    }

    /** The previous network in the option list, wrapping to the unfiltered list after the first. */
    @Nullable
    public static UUID previous(List<NetworkOption> options, @Nullable UUID current) {
        return step(options, current, -1);
    }

    /** The name the filter button shows for the current filter, or nothing for no filter. */
    public static String nameOf(List<NetworkOption> options, @Nullable UUID filter) {
        int at = indexOf(options, filter);
        // No filter, or one that is not offered, shows as an empty name.
        return at < 0 ? "" : options.get(at).name();
    }

    /** The filter {@code by} steps along, with no filter standing just before the first option. */
    private static UUID step(List<NetworkOption> options, @Nullable UUID at, int by) {
        // There is one stop per option plus stop 0 for no filter. With 3 options there are 4
        // stops: from no filter, next gives index 1 (the first option) and previous gives index 3
        // (the last). From the last option, next gives 0, which means no filter.
        int stops = options.size() + 1;
        // An id that is not in the options steps as if it were no filter.
        int stop = Math.floorMod(indexOf(options, at) + 1 + by, stops);
        return stop == 0 ? null : options.get(stop - 1).id();
    }

    private static int indexOf(List<NetworkOption> options, @Nullable UUID filter) {
        if (filter == null) {
            return -1;
        }
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).id().equals(filter)) {
                return i;
            }
        }
        return -1;
    }
}
