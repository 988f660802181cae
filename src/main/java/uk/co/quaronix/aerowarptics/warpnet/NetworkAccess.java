package uk.co.quaronix.aerowarptics.warpnet;

import uk.co.quaronix.aerowarptics.anchor.WarpAnchorAccess;

/**
 * The warp network access choice in one place. PRIVATE lets the owner and operators through.
 * NETWORK adds members. PUBLIC is every player.
 *
 * <p>When the mode is not permitted, only the owner may use anything.
 */
public final class NetworkAccess {

    private NetworkAccess() {
    }

    public static boolean permits(WarpAnchorAccess access, boolean modePermitted,
                                  boolean isOwner, boolean isOperator, boolean isMember) {
        // A mode that is not permitted shuts out operators and members as well, whatever the
        // access level.
        if (!modePermitted) {
            return isOwner;
        }
        // The switch has no default, so a new access value will not compile until it is handled
        // here.
        return switch (access) {
            case PRIVATE -> isOwner || isOperator;
            case NETWORK -> isOwner || isOperator || isMember;
            case PUBLIC -> true;
        };
    }
}
