// Stand-in for Minecraft: a named sprite in an atlas; no image is read, so it covers the whole 0..1 range.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) { this.name = name; }

    public ResourceLocation atlasLocation() { return name; }
    public float getU0() { return 0f; }
    public float getU1() { return 1f; }
    public float getV0() { return 0f; }
    public float getV1() { return 1f; }
    public float getU(float fraction) { return fraction; }
    public float getV(float fraction) { return fraction; }
}
