// Stand-in for NeoForge: an entity about to teleport; the target may be changed and the event cancelled.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    private double targetX, targetY, targetZ;

    protected EntityTeleportEvent(Entity entity, double x, double y, double z) {
        super(entity);
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }

    public double getTargetX() { return targetX; }
    public double getTargetY() { return targetY; }
    public double getTargetZ() { return targetZ; }
    public void setTargetX(double x) { targetX = x; }
    public void setTargetY(double y) { targetY = y; }
    public void setTargetZ(double z) { targetZ = z; }

    /** A chorus fruit (or anything teleporting like one) moving a living entity. */
    public static class ChorusFruit extends EntityTeleportEvent {
        public ChorusFruit(LivingEntity entity, double x, double y, double z) { super(entity, x, y, z); }

        public LivingEntity getEntityLiving() { return (LivingEntity) getEntity(); }
    }
}
