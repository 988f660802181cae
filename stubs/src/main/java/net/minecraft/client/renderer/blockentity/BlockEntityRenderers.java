// Stand-in for Minecraft: the renderer made for each block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    /**
     * Unlike Minecraft, holds finished renderers, not providers; unmapped types give null.
     */
    public static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> RENDERERS = new HashMap<>();

    private BlockEntityRenderers() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRenderer<T> of(T blockEntity) {
        return (BlockEntityRenderer<T>) RENDERERS.get(blockEntity.getType());
    }
}
