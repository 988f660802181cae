// Stand-in for Minecraft: a thrown or shot entity with an owner, hitting what lies on its path each tick.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerId;
    private Entity owner;
    /** Set once the projectile has cleared its owner's box, so it cannot hit its thrower on the way out. */
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (owner == null && ownerId != null && level() instanceof ServerLevel server) owner = server.getEntity(ownerId);
        return owner;
    }

    /** Sets off along (x, y, z) at the speed, scattered by the inaccuracy. */
    public void shoot(double x, double y, double z, float speed, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize().add(level().random.nextGaussian() * 0.0075 * inaccuracy,
                level().random.nextGaussian() * 0.0075 * inaccuracy, level().random.nextGaussian() * 0.0075 * inaccuracy);
        setDeltaMovement(dir.scale(speed));
        setYRot((float) (Mth.atan2(dir.x, dir.z) * Mth.RAD_TO_DEG));
        setXRot((float) (Mth.atan2(dir.y, dir.horizontalDistance()) * Mth.RAD_TO_DEG));
    }

    /** Sets off the way the shooter looks, carrying the shooter's own motion. */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zOffset, float speed, float inaccuracy) {
        float x = -Mth.sin(yRot * Mth.DEG_TO_RAD) * Mth.cos(xRot * Mth.DEG_TO_RAD);
        float y = -Mth.sin((xRot + zOffset) * Mth.DEG_TO_RAD);
        float z = Mth.cos(yRot * Mth.DEG_TO_RAD) * Mth.cos(xRot * Mth.DEG_TO_RAD);
        shoot(x, y, z, speed, inaccuracy);
        Vec3 carried = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(carried.x, shooter.onGround() ? 0.0 : carried.y, carried.z));
    }

    protected boolean canHitEntity(Entity target) {
        if (target.isSpectator() || !target.isAlive() || !target.isPickable()) return false;
        return leftOwner || target != getOwner();
    }

    /** The first block or entity on the way from here along {@code motion}, or a miss. */
    protected HitResult hitOnMove(Vec3 motion) {
        if (!leftOwner) leftOwner = getOwner() == null || !getOwner().getBoundingBox().intersects(getBoundingBox().expandTowards(motion).inflate(1.0));
        Vec3 from = position();
        HitResult hit = level().clip(new ClipContext(from, from.add(motion), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 to = hit.getType() == HitResult.Type.MISS ? from.add(motion) : hit.getLocation();
        Entity nearest = null;
        Vec3 at = null;
        double best = Double.MAX_VALUE;
        for (Entity target : level().getEntities(this, getBoundingBox().expandTowards(motion).inflate(1.0), this::canHitEntity)) {
            Optional<Vec3> crossed = target.getBoundingBox().inflate(0.3).clip(from, to);
            if (crossed.isPresent() && from.distanceToSqr(crossed.get()) < best) {
                best = from.distanceToSqr(crossed.get());
                nearest = target;
                at = crossed.get();
            }
        }
        return nearest != null ? new EntityHitResult(nearest, at) : hit;
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entity) onHitEntity(entity);
        else if (result instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) onHitBlock(block);
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    /**
     * Empty in this stub; Minecraft's base projectile lets the struck block react to the hit.
     */
    protected void onHitBlock(BlockHitResult result) {
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerId != null) tag.putUUID("Owner", ownerId);
        tag.putBoolean("LeftOwner", leftOwner);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        owner = null;
        leftOwner = tag.getBoolean("LeftOwner");
    }
}
