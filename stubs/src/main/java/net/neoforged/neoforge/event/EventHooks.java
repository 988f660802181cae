// Stand-in for NeoForge: fires the game's hookable moments as events on the game bus.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Asks listeners about a chorus-fruit style teleport; they may move its target or cancel it. */
    public static EntityTeleportEvent.ChorusFruit onChorusFruitTeleport(LivingEntity entity, double x, double y, double z) {
        EntityTeleportEvent.ChorusFruit event = new EntityTeleportEvent.ChorusFruit(entity, x, y, z);
        NeoForge.EVENT_BUS.post(event);
        return event;
    }
}
