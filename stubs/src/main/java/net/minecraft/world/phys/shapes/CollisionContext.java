// Stand-in for Minecraft: who a shape is asked for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return () -> null; }
    static CollisionContext of(Entity entity) { return () -> entity; }

    Entity entity();

    /**
     * Reads the hand live; Minecraft's context stores it at creation.
     */
    default boolean isHoldingItem(net.minecraft.world.item.Item item) {
        return entity() instanceof net.minecraft.world.entity.LivingEntity l && l.getMainHandItem().is(item);
    }
}
