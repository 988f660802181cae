package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The ledger of folds in flight, as pure records: which ships each fold
 * expects, which have echoed, arrived or failed, and what each event
 * resolved. It holds no world references.
 */
public final class FoldLog {
    /** How long a fold may stay open before {@link #expire} strikes it
     *  off: 6000 ticks, five minutes. */
    public static final long FORGET_TICKS = 300 * 20;

    /** Which one-shot announcements of the shared fold have been voiced. */
    public enum SharedCue {
        ENTRY_TRANSIT,
        EXIT_OPEN,
        EXIT_TRANSIT
    }

    /** Whether a ship's departure closed the shared fold's entry and/or
     *  exit. */
    public record Closing(boolean entry, boolean exit) {
        public static final Closing NOTHING = new Closing(false, false);
    }

    /** One ship's arrival; an arrival with {@code echo} set is reported
     *  back as a straggler. */
    public record Arrival(UUID coupler, ResourceKey<Level> dimension,
                          BlockPos couplerPos, List<UUID> crew, boolean echo) {
    }

    /** What one event resolved: the fold if it <em>just</em> assembled,
     *  the straggler's arrival if there was one, and the fold if it
     *  <em>just</em> finished. */
    public record Outcome(@Nullable Fold assembledNow, @Nullable Arrival straggler,
                          @Nullable Fold finishedNow) {
        public static final Outcome NOTHING = new Outcome(null, null, null);
    }

    /**
     * One ordered fold: from the moment it is begun to the moment every
     * one of its ships has arrived or failed.
     */
    public static final class Fold {
        private final UUID id;
        private final UUID flagship;
        private final Set<UUID> expected;
        private final Set<UUID> echoes = new HashSet<>();
        private final Map<UUID, Arrival> arrived = new LinkedHashMap<>();
        private final Set<UUID> failed = new HashSet<>();
        private final int leftBehind;
        private final boolean full;
        private final long started;
        private boolean assembled;

        /** The shared fold, once {@link FoldLog#share} is called: the
         *  ships still to pass the entry ({@code entering}) and still to
         *  come out of the exit ({@code emerging}). */
        private boolean shared;
        private final Set<UUID> entering = new HashSet<>();
        private final Set<UUID> emerging = new HashSet<>();

        /** Which one-shot announcements have been voiced, so a cue fires
         *  once. */
        private final EnumSet<SharedCue> cued =
                EnumSet.noneOf(SharedCue.class);

        Fold(UUID id, UUID flagship, Collection<UUID> escorts,
             int leftBehind, boolean full, long started) {
            this.id = id;
            this.flagship = flagship;
            // A flagship also listed among the escorts is stored once, since expected is a set, so
            // ships() counts it once.
            this.expected = new HashSet<>(escorts);
            this.expected.add(flagship);
            this.leftBehind = leftBehind;
            this.full = full;
            this.started = started;
        }

        public UUID id() { return id; }

        public UUID flagship() { return flagship; }

        /** The whole fleet — the flagship plus every escort. */
        public int ships() { return expected.size(); }

        public boolean full() { return full; }

        public int leftBehind() { return leftBehind; }

        /** Each ship's arrival, in the order they came in. */
        public Collection<Arrival> arrivals() { return arrived.values(); }

        /** Whether any ship failed. */
        public boolean anyFailed() { return !failed.isEmpty(); }

        /** Whether any ship echoed. */
        public boolean anyShaken() { return !echoes.isEmpty(); }

        /** Whether the fold is shared. */
        public boolean shared() { return shared; }

        /** Whether any echoing ship has neither arrived nor failed yet. */
        public boolean stragglersDue() {
            // A ship that echoed and then arrived or failed is no longer due. Only ships with
            // neither record keep this true.
            for (UUID ship : echoes) {
                if (!arrived.containsKey(ship) && !failed.contains(ship)) return true;
            }
            return false;
        }

        /** Whether the flagship arrived and every ship has echoed, arrived
         *  or failed. */
        boolean assemblable() {
            if (!arrived.containsKey(flagship)) return false;
            for (UUID ship : expected) {
                // An echo is enough for assembly but not for finished(), so a fold can assemble
                // while echoing ships are still on their way.
                if (!echoes.contains(ship) && !arrived.containsKey(ship) && !failed.contains(ship)) return false;
            }
            return true;
        }

        /** Whether every ship has resolved either way. */
        boolean finished() {
            for (UUID ship : expected) {
                // Echoes do not count here. Every expected ship must have arrived or failed.
                if (!arrived.containsKey(ship) && !failed.contains(ship)) return false;
            }
            return true;
        }

        /** Whether at least three ships all arrived, with none echoing,
         *  failing or left behind. */
        public boolean nobodyLeftBehind() {
            // Comparing sizes is enough, because arrived() only stores expected ships and map keys
            // are unique.
            return ships() >= 3 && echoes.isEmpty() && failed.isEmpty()
                    && leftBehind == 0 && arrived.size() == expected.size();
        }

        /** Whether a full fold arrived whole with no failures. */
        public boolean fleetInBeing() {
            return full && failed.isEmpty() && arrived.size() == expected.size();
        }
    }

    private final Map<UUID, Fold> folds = new HashMap<>();

    /** Opens a fold, replacing any fold with the same id. */
    public Fold begin(UUID id, UUID flagship, Collection<UUID> escorts,
                      int leftBehind, boolean full, long now) {
        Fold fold = new Fold(id, flagship, escorts, leftBehind, full, now);
        // A repeated id discards the earlier fold and everything it recorded.
        folds.put(id, fold);
        return fold;
    }

    public @Nullable Fold fold(UUID id) {
        return folds.get(id);
    }

    /** Records a ship's echo; an unknown fold is ignored. */
    public void shaken(UUID id, UUID coupler) {
        Fold fold = folds.get(id);
        // The coupler is not checked against the expected ships, so any echo recorded here keeps
        // nobodyLeftBehind() false.
        if (fold != null) fold.echoes.add(coupler);
    }

    /** A ship in the fold failed; unknown folds and ships are ignored. */
    public Outcome failed(UUID id, UUID coupler) {
        Fold fold = folds.get(id);
        if (fold == null || !fold.expected.contains(coupler)) return Outcome.NOTHING;
        fold.failed.add(coupler);
        // A failed ship leaves the shared sets, so the entry and exit stop waiting for it.
        fold.entering.remove(coupler);
        fold.emerging.remove(coupler);
        return settle(fold, null);
    }

    /** Marks the fold shared and enrols every given ship that is expected
     *  and has not failed as still to pass the entry and the exit. */
    public void share(UUID id, Collection<UUID> ships) {
        Fold fold = folds.get(id);
        if (fold == null) return;
        fold.shared = true;
        for (UUID ship : ships) {
            // Ships that failed before sharing are never enrolled. A later failure is removed in
            // failed().
            if (!fold.expected.contains(ship) || fold.failed.contains(ship)) continue;
            fold.entering.add(ship);
            fold.emerging.add(ship);
        }
    }

    /** Claims a shared fold's cue: true exactly once per cue for a known
     *  fold, and always true for an unknown one. */
    public boolean firstTo(UUID id, SharedCue cue) {
        Fold fold = folds.get(id);
        // EnumSet.add returns true only when the cue was absent, so each cue is claimed once per
        // fold.
        return fold == null || fold.cued.add(cue);
    }

    /** A shared ship passed the entry: true if it was the last still to
     *  do so, or if the fold is unknown. */
    public boolean throughEntry(UUID id, UUID coupler) {
        Fold fold = folds.get(id);
        // The && short-circuits. A ship that already passed, or was never enrolled, returns false
        // even when the set is empty, so "last through" is reported once. For example, with {A,
        // B}: A gives false, B gives true, and B again gives false.
        return fold == null || fold.entering.remove(coupler) && fold.entering.isEmpty();
    }

    /** A shared ship came out of the exit: true if it was the last still
     *  to do so, or if the fold is unknown. */
    public boolean outOfExit(UUID id, UUID coupler) {
        Fold fold = folds.get(id);
        return fold == null || fold.emerging.remove(coupler) && fold.emerging.isEmpty();
    }

    /** A ship leaves the fold: an unknown fold closes both ends, an
     *  unshared one closes nothing, otherwise each end closes if this
     *  ship was the last still on it. */
    public Closing leave(UUID id, UUID coupler) {
        Fold fold = folds.get(id);
        // A fold that finished, expired or was never begun has nothing to keep open, so both ends
        // close.
        if (fold == null) return new Closing(true, true);
        if (!fold.shared) return Closing.NOTHING;
        // Both lines run in every case, so the ship is struck off the entry and the exit alike.
        boolean entry = fold.entering.remove(coupler) && fold.entering.isEmpty();
        boolean exit = fold.emerging.remove(coupler) && fold.emerging.isEmpty();
        return new Closing(entry, exit);
    }

    /** Records a ship's arrival; unknown folds and ships are ignored. */
    public Outcome arrived(UUID id, Arrival arrival) {
        Fold fold = folds.get(id);
        if (fold == null || !fold.expected.contains(arrival.coupler())) return Outcome.NOTHING;
        // A repeated arrival replaces the record but keeps its first place, since LinkedHashMap
        // keeps insertion order on re-put.
        fold.arrived.put(arrival.coupler(), arrival);
        // Only an echoing arrival is passed back as a straggler.
        return settle(fold, arrival.echo() ? arrival : null);
    }

    /** Reports assembly once, and drops the fold once every ship has
     *  resolved. */
    private Outcome settle(Fold fold, @Nullable Arrival straggler) {
        Fold assembledNow = null;
        // The assembled flag makes assembledNow non-null exactly once. One event may report both
        // assembly and finishing.
        if (!fold.assembled && fold.assemblable()) {
            fold.assembled = true;
            assembledNow = fold;
        }
        Fold finishedNow = null;
        if (fold.finished()) {
            // Once removed, later calls for this id take their unknown-fold paths.
            folds.remove(fold.id);
            finishedNow = fold;
        }
        return new Outcome(assembledNow, straggler, finishedNow);
    }

    /** Drops every fold open longer than {@link #FORGET_TICKS}. */
    public void expire(long now) {
        // The stale ids are gathered first, so the map is not changed while it is being iterated.
        List<UUID> stale = new ArrayList<>();
        for (Fold fold : folds.values()) {
            // Strictly greater: a fold started at tick 0 survives at 6000 and is dropped at 6001.
            // Dropped folds never report finishedNow.
            if (now - fold.started > FORGET_TICKS) stale.add(fold.id);
        }
        stale.forEach(folds::remove);
    }

    /** Folds still open. */
    public int open() {
        return folds.size();
    }
}
