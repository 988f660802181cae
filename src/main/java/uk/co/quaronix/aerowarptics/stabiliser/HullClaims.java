package uk.co.quaronix.aerowarptics.stabiliser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Lets any number of Spatial Stabilisers ride one hull: a hull already
 * claimed by one owner <i>this</i> tick cannot be claimed by another.
 *
 * <p>Keyed by the airship's UUID and by game tick.</p>
 */
public final class HullClaims {

    private record Claim(long tick, long owner) {}

    private final Map<UUID, Claim> claims = new HashMap<>();

    /**
     * Claim {@code hull} for {@code owner} during {@code tick}.
     *
     * <p>A hull unclaimed this tick, or already claimed by the <i>same</i>
     * owner, is granted.</p>
     *
     * @return whether {@code owner} may work {@code hull} this tick; {@code
     * false} means another owner already claimed it this tick.
     */
    public boolean claim(UUID hull, long tick, long owner) {
        Claim existing = claims.get(hull);
        // Only a claim from this same tick by a different owner blocks. A claim from an earlier
        // tick is overwritten by whoever asks.
        if (existing != null && existing.tick() == tick && existing.owner() != owner) {
            return false;
        }
        // The same owner re-claiming refreshes the tick.
        claims.put(hull, new Claim(tick, owner));
        return true;
    }

    /**
     * Let go of {@code hull} - but only if {@code owner} holds it, so a claim
     * that is now somebody else's is left alone.
     */
    public void release(UUID hull, long owner) {
        Claim existing = claims.get(hull);
        // Entries stay in the map until their owner releases them.
        if (existing != null && existing.owner() == owner) claims.remove(hull);
    }

    /** Number of hulls with a recorded claim. */
    int size() {
        return claims.size();
    }
}
