package uk.co.quaronix.aerowarptics.compat.simulated;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.airship.HullJump;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Ropes whose every end is attached to the jumping vessel, carried through a warp.
 *
 * <p>{@link #lift} takes such strands out of the physics world before the jump, and
 * {@link #land} moves their points by the jump and puts the active ones whose ground
 * is loaded back. If Simulated no longer matches, the ropes are left alone and a
 * warning is traced.</p>
 */
public final class CarriedRopes {

    /**
     * The shared empty result. Its level and physics are null, so land returns at once and count
     * is 0.
     */
    private static final CarriedRopes NONE = new CarriedRopes(null, null, List.of());

    private final @Nullable ServerLevel level;
    private final @Nullable SubLevelPhysicsSystem physics;
    private final List<Lifted> lifted;

    private CarriedRopes(@Nullable ServerLevel level, @Nullable SubLevelPhysicsSystem physics,
                         List<Lifted> lifted) {
        this.level = level;
        this.physics = physics;
        this.lifted = lifted;
    }

    /**
     * Takes out of physics only strands whose every attachment is on vessel, and returns NONE if
     * there are none or the ropes or physics systems are missing. Call land afterwards, or the
     * strands stay out.
     */
    public static CarriedRopes lift(ServerLevel level, Set<UUID> vessel) {
        try {
            ServerLevelRopeManager ropes = ServerLevelRopeManager.getOrCreate(level);
            SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
            if (ropes == null || physics == null) {
                return NONE;
            }

            List<Lifted> lifted = new ArrayList<>();
            for (ServerRopeStrand strand : ropes.getAllStrands()) {
                if (!aboard(strand, vessel)) {
                    continue;
                }
                // Read before removal, because land puts back only strands that were active when
                // lifted.
                boolean active = strand.isActive();
                if (active) {
                    // Bring the strand's points up to date before it leaves the physics world.
                    strand.updatePose();
                }
                // Removed whether or not the strand is active, so an inactive strand still moves
                // with the jump.
                physics.removeObject(strand);
                lifted.add(new Lifted(strand, active));
            }
            // Returning NONE when nothing was lifted keeps land a no-op for that case.
            return lifted.isEmpty() ? NONE : new CarriedRopes(level, physics, lifted);
        } catch (LinkageError e) {
            Trace.warn("launch", "ropes cannot be carried this warp - Simulated no longer matches: {}", e.toString());
            return NONE;
        }
    }

    /**
     * Whether any rope has an attachment on {@code vessel}.
     */
    public static boolean anyTouching(ServerLevel level, Set<UUID> vessel) {
        // Looser than aboard: a single attachment on vessel is enough. Attachments without a
        // sub-level never match, and a LinkageError counts as no rope.
        try {
            ServerLevelRopeManager ropes = ServerLevelRopeManager.getOrCreate(level);
            if (ropes == null) {
                return false;
            }
            for (ServerRopeStrand strand : ropes.getAllStrands()) {
                for (var attachment : strand.getAttachments()) {
                    if (attachment.subLevelID() != null && vessel.contains(attachment.subLevelID())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    public int count() {
        return lifted.size();
    }

    /** Moves the lifted ropes by {@code jump} and returns the ones that can be simulated to the physics world. */
    public void land(HullJump jump) {
        // Covers NONE and any instance with nothing lifted.
        if (lifted.isEmpty() || level == null || physics == null) {
            return;
        }
        try {
            int back = 0;
            for (Lifted rope : lifted) {
                ServerRopeStrand strand = rope.strand();
                for (Vector3d point : strand.getPoints()) {
                    // Each point is moved in place, the result written back into the same vector.
                    jump.apply(point, point);
                }
                // Strands that were inactive when lifted are moved but never put back here.
                if (rope.wasActive() && physics.getTicketManager().wouldBeLoaded(level, strand)) {
                    physics.addObject(strand);
                    back++;
                }
                // Strands whose ground is not loaded stay out until it loads.
            }
            Trace.log("arrival", "carried {} rope(s) {} blocks; {} back in the physics world now, "
                    + "the rest when their ground loads", lifted.size(), Trace.num(jump.distance()), back);
        } catch (LinkageError e) {
            Trace.warn("arrival", "ropes could not be put back after a warp - Simulated no longer matches: {}", e.toString());
        }
    }

    /** Whether the strand has at least one attachment and all of them are on {@code vessel}. */
    private static boolean aboard(ServerRopeStrand strand, Set<UUID> vessel) {
        // A strand with no attachments gives false, as does any attachment that is not on a
        // sub-level or is on one outside vessel.
        boolean any = false;
        for (RopeAttachment attachment : strand.getAttachments()) {
            UUID on = attachment.subLevelID();
            if (on == null || !vessel.contains(on)) {
                return false;
            }
            any = true;
        }
        return any;
    }

    /**
     * wasActive is the strand's state at lift time, not at landing.
     */
    private record Lifted(ServerRopeStrand strand, boolean wasActive) {}
}
