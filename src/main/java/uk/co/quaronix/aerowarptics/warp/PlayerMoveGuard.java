/*
 * Withdraws a player's movement exemption when one tick's move exceeds 1024 blocks, and logs the
 * refused move with both positions.
 */
package uk.co.quaronix.aerowarptics.warp;

import net.minecraft.server.level.ServerPlayer;

import uk.co.quaronix.aerowarptics.trace.Trace;

public final class PlayerMoveGuard {

    /**
     * Compared against the squared length, so no square root is taken unless a move is refused.
     */
    public static final double LIMIT_BLOCKS = 1024.0;

    private PlayerMoveGuard() {}

    public static boolean impossible(double dx, double dy, double dz) {
        double squared = dx * dx + dy * dy + dz * dz;
        // The negated comparison also treats NaN offsets as impossible.
        return !(squared <= LIMIT_BLOCKS * LIMIT_BLOCKS);
    }

    public static boolean keepExemption(boolean exempt, ServerPlayer player, double dx, double dy, double dz) {
        if (exempt && impossible(dx, dy, dz)) {
            Trace.always("crew",
                    "refused a move by {} of {} blocks in one tick, to ({}, {}, {}) - a position no player could reach, most likely a deck position worked out against a stale pose of a ship that has just jumped; kept them at ({}, {}, {})",
                    Trace.who(player), Trace.num(Math.sqrt(dx * dx + dy * dy + dz * dz)),
                    Trace.num(player.getX() + dx), Trace.num(player.getY() + dy), Trace.num(player.getZ() + dz),
                    Trace.num(player.getX()), Trace.num(player.getY()), Trace.num(player.getZ()));
            // False clears the exemption for this move; every other case returns exempt unchanged.
            return false;
        }
        return exempt;
    }
}
