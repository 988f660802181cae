// Stand-in for Minecraft: the baked models; no model file is read, so every model is an empty one, and a model never registered is the missing one.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private static final BakedModel EMPTY = empty();
    private static final BakedModel MISSING = empty();
    /** The standalone models registered to be baked. */
    public final java.util.Set<ModelResourceLocation> additional = new java.util.HashSet<>();

    private static BakedModel empty() {
        return new BakedModel() {
            @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }
            @Override public boolean useAmbientOcclusion() { return true; }
            @Override public boolean isGui3d() { return true; }
            @Override public boolean usesBlockLight() { return true; }
            @Override public boolean isCustomRenderer() { return false; }
            @Override public TextureAtlasSprite getParticleIcon() { return new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS); }
            @Override public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
            @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
        };
    }

    /** Block-state models are all baked; a standalone one only if it was registered. */
    public BakedModel getModel(ModelResourceLocation id) {
        return !id.variant().equals(ModelResourceLocation.STANDALONE_VARIANT) || additional.contains(id) ? EMPTY : MISSING;
    }

    public BakedModel getMissingModel() { return MISSING; }
}
