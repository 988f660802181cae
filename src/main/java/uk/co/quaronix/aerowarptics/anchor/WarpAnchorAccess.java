package uk.co.quaronix.aerowarptics.anchor;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * Who may warp to an anchor: its owner, its network, or everybody. What each admits is decided in
 * {@link uk.co.quaronix.aerowarptics.warpnet.NetworkAccess}.
 */
public enum WarpAnchorAccess {
    /** The owner and operators. */
    PRIVATE,
    /** Also the members of the anchor's network. */
    NETWORK,
    /** Every player. */
    PUBLIC;

    /** Whether the server allows this mode; NETWORK needs warp networks to be allowed. */
    public boolean permitted() {
        return this != NETWORK || AWConfig.ALLOW_ANCHOR_NETWORKS.get();
    }

    /** By name, ignoring case; unknown names are {@link #PRIVATE}. */
    public static WarpAnchorAccess byName(String name) {
        for (WarpAnchorAccess access : values()) {
            if (access.name().equalsIgnoreCase(name)) {
                return access;
            }
        }
        return PRIVATE;
    }
}
