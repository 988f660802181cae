package uk.co.quaronix.aerowarptics.rifting;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.Sable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import uk.co.quaronix.aerowarptics.registry.AWParticles;

/**
 * Rift hop: a chorus-fruit style random teleport with the range as a
 * parameter.
 *
 * <p>Goes through the chorus-fruit teleport event, so other mods can move or
 * cancel it. Either the entity lands somewhere valid or it stays put after
 * {@link #ATTEMPTS} tries.</p>
 */
public final class RiftHop {

    /** The chorus fruit's own radius. */
    public static final int CHORUS_RANGE = 8;

    /** Attempts before giving up. */
    private static final int ATTEMPTS = 16;

    private RiftHop() {}

    /**
     * @return whether this entity may be hopped: not a spectator, not a
     * flying creative player, not a boss, not marked as unable to teleport,
     * not riding a contraption and not on a Sable sub-level.
     */
    public static boolean mayHop(LivingEntity entity) {
        if (entity.isSpectator()) return false;
        if (entity instanceof Player player && player.isCreative() && player.getAbilities().flying) return false;

        if (entity.getType().is(Tags.EntityTypes.BOSSES)) return false;
        if (entity.getType().is(Tags.EntityTypes.TELEPORTING_NOT_SUPPORTED)) return false;
        // An entity riding a contraption is carried by it and is not moved.
        if (entity.getVehicle() instanceof AbstractContraptionEntity) return false;
        // An entity tracked by a Sable sub-level is not moved either.
        if (Sable.HELPER.getTrackingOrVehicleSubLevel(entity) != null) return false;

        return true;
    }

    /**
     * Random-teleport {@code entity} within {@code radius} blocks, chorus-fruit
     * style.
     *
     * @return whether it moved - {@code false} if the teleport event was
     * cancelled or all {@code ATTEMPTS} tries failed.
     */
    public static boolean hop(ServerLevel level, LivingEntity entity, int radius) {
        RandomSource random = entity.getRandom();

        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            // Offset is uniform in [-radius, radius); with radius 8 the target x lands up to 8
            // blocks either side.
            double x = entity.getX() + (random.nextDouble() - 0.5) * radius * 2.0;
            // nextInt(radius * 2) - radius gives -radius to radius - 1 (radius 8: -8..7), so
            // radius must be at least 1. The result is clamped into the level's buildable height.
            double y = Mth.clamp(entity.getY() + random.nextInt(radius * 2) - radius,
                    level.getMinBuildHeight(), level.getMinBuildHeight() + level.getLogicalHeight() - 1);
            double z = entity.getZ() + (random.nextDouble() - 0.5) * radius * 2.0;

            // The dismount happens before the event fires. After the first attempt the entity is
            // no longer a passenger, so later attempts skip this.
            if (entity.isPassenger()) entity.stopRiding();

            // Taken before moving, so the game event and the sparks mark the departure point
            // rather than the arrival.
            Vec3 from = entity.position();
            EntityTeleportEvent.ChorusFruit event = EventHooks.onChorusFruitTeleport(entity, x, y, z);
            // A cancelled event ends every remaining attempt, not just this one.
            if (event.isCanceled()) return false;

            // Uses the event's target, which listeners may have changed. A false result means no
            // place to stand there, so the loop rolls a new target.
            if (entity.randomTeleport(event.getTargetX(), event.getTargetY(), event.getTargetZ(), true)) {
                level.gameEvent(GameEvent.TELEPORT, from, GameEvent.Context.of(entity));
                // The entity has already moved, so the sound plays at the arrival point.
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.NEUTRAL, 0.8F, 1.3F);
                level.sendParticles(AWParticles.RIFT_SPARK.get(), from.x, from.y + 1.0, from.z,
                        12, 0.3, 0.6, 0.3, 0.02);
                // Cleared so a hop downwards does not turn into fall damage.
                entity.resetFallDistance();
                return true;
            }
        }

        // Every attempt failed. The entity stays where it was but may already have been
        // dismounted.
        return false;
    }
}
