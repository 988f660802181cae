package uk.co.quaronix.aerowarptics.ward;

/**
 * Whether a mover passes a ward, given its mode, ownership, the owner's self test and the listed networks.
 */
public final class WardAccess {
    private WardAccess() {
    }

    /// @param isOwner the mover set this ward down
    /// @param selfTest {@code true} when the owner opted to be tested as any other would be
    /// @param listed the mover is one the ward's Networks authorise
    public static boolean passes(WardMode mode, boolean isOwner, boolean selfTest, boolean listed) {
        // An owner who has not opted into testing passes in every mode.
        if (isOwner && !selfTest) return true;
        return switch (mode) {
            // Everyone else is refused, whatever their networks.
            case BLOCK_ALL -> false;
            case ALLOW_NETWORKS -> listed;
            case BLOCK_NETWORKS -> !listed;
        };
    }
}
