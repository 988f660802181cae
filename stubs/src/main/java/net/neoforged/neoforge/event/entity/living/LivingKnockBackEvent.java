// Stand-in for NeoForge: a living entity is about to be knocked back; cancelling stops it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class LivingKnockBackEvent extends EntityEvent implements ICancellableEvent {
    public LivingKnockBackEvent(LivingEntity entity) { super(entity); }

    @Override public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }
}
