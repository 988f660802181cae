// Stand-in for Minecraft: the GUI sprite atlas; no sprite file is read, so each sprite is a plain named one that stretches.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    public TextureAtlasSprite getSprite(ResourceLocation id) { return new TextureAtlasSprite(id); }
    public GuiSpriteScaling getSpriteScaling(TextureAtlasSprite sprite) { return GuiSpriteScaling.DEFAULT; }
}
