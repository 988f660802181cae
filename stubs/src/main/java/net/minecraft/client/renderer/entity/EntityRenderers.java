// Stand-in for Minecraft: the entity renderers, one per entity type, made as the renderers are set up.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    public static final Map<EntityType<?>, EntityRenderer<?>> RENDERERS = new HashMap<>();

    private EntityRenderers() {
    }
}
