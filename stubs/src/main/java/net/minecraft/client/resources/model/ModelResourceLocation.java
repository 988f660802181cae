// Stand-in for Minecraft: a model's id with its variant; standalone models use the "standalone" variant.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static final String STANDALONE_VARIANT = "standalone";

    public static ModelResourceLocation standalone(ResourceLocation id) { return new ModelResourceLocation(id, STANDALONE_VARIANT); }
}
