// Stand-in for Minecraft: the registered textures by id; a texture that fails to load is kept as the missing one.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation id, AbstractTexture fallback) { return textures.getOrDefault(id, fallback); }

    public void register(ResourceLocation id, AbstractTexture texture) {
        try {
            texture.load(ResourceManager.EMPTY);
        } catch (IOException e) {
            texture = MissingTextureAtlasSprite.getTexture();
        }
        textures.put(id, texture);
    }
}
