package uk.co.quaronix.aerowarptics.compat.simulated;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopePoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.airship.HullJump;

/**
 * Keeps a carried ship's ropes with it, on screen.
 *
 * <p>Every rope starting on the ship has its points, previous positions and
 * snapshots moved by the jump, where they are still on the near side of it.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ClientRopes {

    private ClientRopes() {}

    /**
     * Only strands whose start attachment lies in ship are moved; the end attachment is not
     * checked. A LinkageError leaves every rope as it is.
     */
    public static void carry(ClientLevel level, SubLevel ship, HullJump jump) {
        try {
            ClientLevelRopeManager ropes = ClientLevelRopeManager.getOrCreate(level);
            if (ropes == null) {
                return;
            }

            for (ClientRopeStrand strand : ropes.getAllStrands()) {
                // A strand without a start attachment cannot belong to the ship, so it is skipped.
                if (strand.startAttachment == null
                        || Sable.HELPER.getContaining(level, strand.startAttachment) != ship) {
                    continue;
                }
                for (ClientRopePoint point : strand.getPoints()) {
                    // Position, previous position and each snapshot are tested separately, so any
                    // already past the jump stay put and are not moved twice.
                    nearSide(point.position(), jump);
                    nearSide(point.previousPosition(), jump);
                    for (ClientRopePoint.Snapshot snapshot : point.snapshots()) {
                        nearSide(snapshot.position(), jump);
                    }
                }
            }
        } catch (LinkageError ignored) {
            // Simulated no longer matches; the ropes are left where they are.
        }
    }

    /** Moves the point by the jump only if it is nearer the jump's start than its end. */
    private static void nearSide(Vector3d point, HullJump jump) {
        // A point exactly midway between start and end is left where it is.
        if (point.distanceSquared(jump.from()) < point.distanceSquared(jump.to())) {
            jump.apply(point, point);
        }
    }
}
