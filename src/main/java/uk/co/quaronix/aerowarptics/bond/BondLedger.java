package uk.co.quaronix.aerowarptics.bond;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Which members stand beneath which bond, indexed by the bond's identity.
 *
 * @param <T> the bonded member type
 */
public final class BondLedger<T> {
    /**
     * The members held beneath each bond, under reference identity: two members
     * are two distinct objects however equal they are, and neither ever counts
     * as present twice
     */
    private final Map<UUID, Set<T>> standing = new HashMap<>();

    /**
     * Admit {@code member} beneath {@code bond}. Entering twice is entering once
     *
     * @param bond The bond's identity
     * @param member The member to admit
     */
    public void join(final UUID bond, final T member) {
        // The first member beneath a bond creates its set; later ones join it
        this.standing.computeIfAbsent(bond, key -> Collections.newSetFromMap(new IdentityHashMap<>())).add(member);
    }

    /**
     * Release {@code member} from {@code bond}. The other members keep holding the bond
     *
     * @param bond The bond's identity
     * @param member The member to release
     */
    public void leave(final UUID bond, final T member) {
        // Returns without touching the map when the bond is unknown, the member was not there, or
        // others remain. Only the last member leaving drops the bond's set.
        final Set<T> members = this.standing.get(bond);
        if (members == null || !members.remove(member) || !members.isEmpty()) {
            return;
        }

        // An empty bond is dropped entirely
        this.standing.remove(bond);
    }

    /** Every member standing beneath {@code bond}; none when the bond holds empty */
    public List<T> members(final UUID bond) {
        final Set<T> members = this.standing.get(bond);
        // The copy is what lets a caller iterating the result call leave on this ledger without a
        // ConcurrentModificationException. RiftBonds.bondedTo relies on this when it prunes.
        return members == null ? List.of() : List.copyOf(members);
    }

    /** The bonds currently holding at least one member */
    public int bonds() {
        // Since leave drops a set once it empties, this counts only bonds that still have a
        // member.
        return this.standing.size();
    }

    /** Forget every bond */
    public void clear() {
        this.standing.clear();
    }
}
