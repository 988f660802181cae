package uk.co.quaronix.aerowarptics.airship;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * Keeps a ship's attitude fixed while it is held.
 *
 * <p>After each physics step, every held ship whose orientation strayed beyond {@link #TOLERANCE}
 * is teleported back to its target orientation, its linear velocity is kept and its angular
 * velocity is cancelled. Holds that are not refreshed expire after {@link #GRACE_TICKS} ticks.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class AttitudeHold {

    /** Ticks a hold survives without being refreshed. */
    static final int GRACE_TICKS = 5;

    /**
     * Largest rotation, in radians, which counts as the same orientation, judged by the angle of
     * the relative quaternion.
     */
    private static final double TOLERANCE = 2e-4;

    private static final class Hold {
        private final ResourceKey<Level> dimension;
        private final Quaterniond attitude;
        private int ticksLeft = GRACE_TICKS;

        private Hold(ResourceKey<Level> dimension, Quaterniondc attitude) {
            this.dimension = dimension;
            // Normalized on entry, so error() always compares against a unit quaternion.
            this.attitude = new Quaterniond(attitude).normalize();
        }
    }

    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private AttitudeHold() {
    }

    /** Holds a ship at this attitude if the configuration permits. Refreshes rather than replaces. */
    public static void hold(Airship airship, Quaterniondc attitude) {
        hold(airship.uuid(), airship.level().dimension(), attitude);
    }

    static void hold(UUID ship, ResourceKey<Level> dimension, Quaterniondc attitude) {
        if (!enabled()) {
            // Turning the setting off drops an existing hold at once, rather than leaving it to
            // expire.
            HOLDS.remove(ship);
            return;
        }
        Hold held = HOLDS.get(ship);
        // A hold recorded for another dimension is replaced by a new one, which still starts with
        // the full grace.
        if (held != null && held.dimension.equals(dimension)) {
            held.attitude.set(attitude).normalize();
            held.ticksLeft = GRACE_TICKS;
        } else {
            HOLDS.put(ship, new Hold(dimension, attitude));
        }
    }

    /** Stops holding the ship. */
    public static void release(UUID ship) {
        HOLDS.remove(ship);
    }

    /** Targets currently held. */
    public static int held() {
        return HOLDS.size();
    }

    /** Ages every held target one tick, forgetting those nothing refreshed. */
    static void expire() {
        // The count is decremented before the test. With a grace of 5, an unrefreshed hold
        // survives four server ticks and goes on the fifth.
        HOLDS.values().removeIf(hold -> --hold.ticksLeft <= 0);
    }

    /**
     * Angle, in radians, between two orientations.
     */
    public static double error(Quaterniondc current, Quaterniondc target) {
        // The product target times the conjugate of current is the rotation from current to
        // target.
        Quaterniond difference = new Quaterniond(target).mul(new Quaterniond(current).conjugate()).normalize();
        // The sign of w is dropped because q and -q are the same orientation, and w is clamped to
        // 1 so rounding cannot push acos out of range. A w of 0.7071 gives about pi/2.
        return 2.0 * Math.acos(Math.min(1.0, Math.abs(difference.w())));
    }

    private static boolean enabled() {
        try {
            return AWConfig.HOLD_ATTITUDE.get();
        } catch (IllegalStateException specNotBuilt) {
            return true; // Config not loaded yet: hold by default.
        }
    }

    @SubscribeEvent
    public static void afterPhysicsStep(ForgeSablePostPhysicsTickEvent event) {
        if (HOLDS.isEmpty()) {
            return;
        }
        SubLevelPhysicsSystem system = event.getPhysicsSystem();
        ServerLevel level = system.getLevel();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        ResourceKey<Level> dimension = level.dimension();
        for (var entry : HOLDS.entrySet()) {
            Hold hold = entry.getValue();
            // This event fires for each level. Holds in other dimensions are skipped here and
            // kept.
            if (!hold.dimension.equals(dimension)) {
                continue;
            }
            // A ship that is missing or removed is left alone, and its hold simply ages out.
            if (container.getSubLevel(entry.getKey()) instanceof ServerSubLevel ship && !ship.isRemoved()) {
                restore(system, ship, hold.attitude);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!HOLDS.isEmpty()) {
            expire();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        HOLDS.clear();
    }

    private static void restore(SubLevelPhysicsSystem system, ServerSubLevel ship, Quaterniond attitude) {
        PhysicsPipeline pipeline = system.getPipeline();
        Pose3d pose = ship.logicalPose();

        // Linear velocity before any correction, so it can be restored afterwards.
        Vector3d linear = pipeline.getLinearVelocity(ship, new Vector3d());

        // Snap straight to the target orientation when it has strayed past the tolerance.
        if (error(pose.orientation(), attitude) >= TOLERANCE) {
            // The current position is kept and only the orientation changes. Below the tolerance
            // no teleport happens, but the velocities are still corrected.
            pipeline.teleport(ship, new Vector3d(pose.position()), attitude);
        }

        // Put back the earlier linear velocity and cancel any angular velocity.
        Vector3d nowLinear = pipeline.getLinearVelocity(ship, new Vector3d());
        Vector3d nowAngular = pipeline.getAngularVelocity(ship, new Vector3d());
        // Velocity can only be added here. Adding the saved linear velocity minus the current one
        // restores it, and adding the negated angular velocity leaves zero.
        pipeline.addLinearAndAngularVelocity(ship, linear.sub(nowLinear), nowAngular.negate());

        // Bring the sub-level's pose up to date with the pipeline.
        system.updatePose(ship);
    }
}
