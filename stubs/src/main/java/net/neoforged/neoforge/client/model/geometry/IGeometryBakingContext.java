// Stand-in for NeoForge: what a model file gives the geometry it bakes: its textures, flags, transforms and render type.
package net.neoforged.neoforge.client.model.geometry;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.RenderTypeGroup;

public interface IGeometryBakingContext {
    boolean hasMaterial(String name);
    Material getMaterial(String name);
    boolean useAmbientOcclusion();
    boolean isGui3d();
    boolean useBlockLight();
    ItemTransforms getTransforms();
    ResourceLocation getRenderTypeHint();
    RenderTypeGroup getRenderType(ResourceLocation hint);
}
