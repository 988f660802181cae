// Stand-in for Minecraft: a texture's .mcmeta settings.
package net.minecraft.client.resources.metadata.texture;

public record TextureMetadataSection(boolean blur, boolean clamp) {
}
