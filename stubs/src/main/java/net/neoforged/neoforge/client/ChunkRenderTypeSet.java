// Stand-in for NeoForge: the chunk render types a block model draws in.
package net.neoforged.neoforge.client;

import java.util.List;

import net.minecraft.client.renderer.RenderType;

public record ChunkRenderTypeSet(List<RenderType> types) {
    public static ChunkRenderTypeSet of(RenderType... types) { return new ChunkRenderTypeSet(List.of(types)); }

    public boolean contains(RenderType type) { return types.contains(type); }
}
