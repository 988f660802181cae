// Stand-in for Minecraft: the purple-black placeholder shown for a texture that failed to load.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class MissingTextureAtlasSprite {
    private static final AbstractTexture TEXTURE = new AbstractTexture() {
        @Override public void load(ResourceManager manager) { }
    };

    private MissingTextureAtlasSprite() {
    }

    public static ResourceLocation getLocation() { return ResourceLocation.withDefaultNamespace("missingno"); }
    public static AbstractTexture getTexture() { return TEXTURE; }
}
