// Stand-in for NeoForge: renderers registered by type once the renderers are set up.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntities;

        public RegisterRenderers(Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntities) { this.blockEntities = blockEntities; }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
            // Builds now with an empty Context and throws on a repeat; NeoForge keeps the
            // provider, builds on resource reload, and lets later registrations replace earlier
            // ones.
            if (blockEntities.putIfAbsent(type, provider.create(new BlockEntityRendererProvider.Context())) != null)
                throw new IllegalStateException("Renderer for " + type + " registered twice");
        }

        public <T extends net.minecraft.world.entity.Entity> void registerEntityRenderer(net.minecraft.world.entity.EntityType<? extends T> type,
                net.minecraft.client.renderer.entity.EntityRendererProvider<T> provider) {
            net.minecraft.client.renderer.entity.EntityRenderers.RENDERERS.put(type,
                    provider.create(new net.minecraft.client.renderer.entity.EntityRendererProvider.Context()));
        }
    }
}
