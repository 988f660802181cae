package uk.co.quaronix.aerowarptics.airship;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Access to the velocity a living entity inherits from the sub-level it stands on, through
 * Sable's {@code sable$getInheritedVelocity}. Impossible speeds are replaced by zero.
 */
public final class BorrowedMotion {

    private BorrowedMotion() {}

    /**
     * The borrowed motion, in blocks per tick. Null for an entity that does not borrow motion.
     */
    @Nullable
    public static Vector3d of(Entity entity) {
        // Null for any entity that is not a Sable movement extension, and lend() then does
        // nothing.
        return entity instanceof LivingEntityMovementExtension moving ? moving.sable$getInheritedVelocity() : null;
    }

    /**
     * Lend the entity this motion, in blocks per tick, or zero if the speed is impossible.
     */
    public static void lend(Entity entity, Vector3dc blocksPerTick) {
        Vector3d borrowed = of(entity);
        if (borrowed != null) {
            borrowed.set(sane(blocksPerTick));
        }
    }

    /**
     * Settle an entity onto the hull: zero its own motion and its fall, then lend what the hull
     * carries.
     */
    public static void settle(Entity entity, Vector3dc hullBlocksPerTick) {
        // Own motion is cleared first, so the entity moves only with the hull motion lent to it.
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0;
        lend(entity, hullBlocksPerTick);
    }

    /** Whether a borrowed speed is not finite or too large to be real. */
    public static boolean impossible(double blocksPerTick) {
        // NaN and infinities count as impossible. The cutoff is inclusive, so exactly 128 is
        // rejected.
        return !Double.isFinite(blocksPerTick) || blocksPerTick >= 128;
    }

    /** A copy of the motion, or zero where its speed is impossible. */
    public static Vector3d sane(Vector3dc blocksPerTick) {
        // The whole vector's length is judged, so (100, 100, 0), with a length of about 141, is
        // zeroed. The result is always a new vector.
        return impossible(blocksPerTick.length()) ? new Vector3d() : new Vector3d(blocksPerTick);
    }
}
