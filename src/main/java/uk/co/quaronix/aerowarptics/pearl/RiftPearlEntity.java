/*
 * Thrown-pearl impact handling, run on the server. The engine's super.onHit dispatches an entity
 * impact to onHitEntity, so a struck living entity is hopped before onHit goes on to spark, play
 * the sound and discard the pearl. The hop is skipped unless the level is a ServerLevel, the
 * config switch is on and RiftHop.mayHop allows it.
 */
package uk.co.quaronix.aerowarptics.pearl;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.registry.AWEntities;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.rifting.RiftHop;

/**
 * A thrown rift pearl. A living entity it hits may be hopped through a rift;
 * wherever it lands it sparks, plays the rift sound and is removed.
 */
public class RiftPearlEntity extends ThrowableItemProjectile {
    /**
     * The constructor the registered entity type uses when it builds the pearl itself.
     */
    public RiftPearlEntity(EntityType<? extends RiftPearlEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Starts the pearl at the thrower and records it as owner, which onHitEntity reads through
     * getOwner for the damage source.
     */
    public RiftPearlEntity(Level level, LivingEntity thrower) {
        super(AWEntities.RIFT_PEARL.get(), thrower, level);
    }

    /**
     * The item the pearl renders as when no stack has been set on it.
     */
    @Override
    protected Item getDefaultItem() {
        return AWItems.RIFT_PEARL.get();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity hit = result.getEntity();
        // Credits the hit to the owner as a thrown source but deals zero damage.
        hit.hurt(damageSources().thrown(this, getOwner()), 0);
        if (level() instanceof ServerLevel serverLevel && hit instanceof LivingEntity living
                && AWConfig.RIFT_PEARL_HOPS.get() && RiftHop.mayHop(living)) {
            RiftHop.hop(serverLevel, living, RiftHop.CHORUS_RANGE);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // A pearl already removed gets no effects and is not discarded again.
        if (level() instanceof ServerLevel serverLevel && !isRemoved()) {
            // 36 sparks spread 0.35 blocks on each axis at speed 0.08.
            serverLevel.sendParticles(AWParticles.RIFT_SPARK.get(), getX(), getY(), getZ(),
                    36, 0.35, 0.35, 0.35, 0.08);
            // A null player sends the sound to every nearby player, the thrower included.
            serverLevel.playSound(null, getX(), getY(), getZ(), AWSounds.RIFT_OPEN.get(),
                    SoundSource.NEUTRAL, 0.7F, 1.6F);
            discard();
        }
    }
}
