package uk.co.quaronix.aerowarptics.warpnet;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Answers whether a player belongs to a warp network identified by id alone.
 */
@FunctionalInterface
public interface Membership {

    /**
     * The network may be null; NOBODY answers false for any network and player, null included.
     */
    boolean isMember(@Nullable UUID network, UUID player);

    /** No player is a member. */
    Membership NOBODY = (network, player) -> false;
}
