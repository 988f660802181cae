// Stand-in for Minecraft: the client game: its level, player and open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public static final boolean ON_OSX = false;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
    private final net.minecraft.client.gui.GuiSpriteManager guiSprites = new net.minecraft.client.gui.GuiSpriteManager();
    public final Options options = new Options();
    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui();
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    public net.minecraft.world.phys.HitResult hitResult;
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private net.minecraft.world.entity.Entity cameraEntity;
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    private final com.mojang.blaze3d.pipeline.RenderTarget mainTarget = new com.mojang.blaze3d.pipeline.MainTarget(1280, 720);

    public static Minecraft getInstance() { return INSTANCE; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            host.Console.say("[screen] " + next.getClass().getName());
            // Every screen is laid out at a fixed 427 by 240, where Minecraft uses the window's
            // scaled GUI size; a null screen stays null here, while Minecraft opens the title or
            // death screen.
            next.init(this, 427, 240);
        }
    }

    public net.minecraft.client.gui.GuiSpriteManager getGuiSprites() { return guiSprites; }

    public com.mojang.blaze3d.platform.Window getWindow() { return window; }
    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }
    public net.minecraft.client.renderer.RenderBuffers renderBuffers() { return renderBuffers; }
    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();
    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return entityModels; }
    public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }
    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() { return textureManager; }
    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() { return itemRenderer; }
    /** Sprites of an atlas by name; no atlas is stitched, so each is a plain named sprite. */
    public java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> getTextureAtlas(
            net.minecraft.resources.ResourceLocation atlas) {
        return net.minecraft.client.renderer.texture.TextureAtlasSprite::new;
    }
    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return mainTarget; }
    /** Fabulous graphics draw translucency through post shaders. */
    public static boolean useShaderTransparency() { return INSTANCE.options.graphicsMode().get() == GraphicsStatus.FABULOUS; }
    /**
     * A fixed tracker whose partial tick is always 0, unlike Minecraft's timer, which moves on
     * each frame.
     */
    public DeltaTracker getTimer() { return DeltaTracker.ZERO; }
    public net.minecraft.world.entity.Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(net.minecraft.world.entity.Entity entity) { cameraEntity = entity; }

    public boolean isSameThread() { return true; }
    public boolean isPaused() { return false; }
    /**
     * Runs the task at once on the caller's thread; Minecraft queues it for the client thread.
     */
    public void execute(Runnable r) { r.run(); }
}
