package uk.co.quaronix.aerowarptics.berth;

/**
 * Who may dock in a berth, given its reserve and whether the player
 * owns it or belongs to its network.
 */
public final class BerthAccess {

    private BerthAccess() {
    }

    /**
     * The owner always passes under NETWORK; only ANYONE admits a player who is neither owner nor
     * member.
     */
    public static boolean permits(BerthReserve reserve, boolean isOwner, boolean isMember) {
        return switch (reserve) {
            case ANYONE -> true;
            case NETWORK -> isOwner || isMember;
            case OWNER -> isOwner;
        };
    }
}
