// Stand-in for Minecraft: the world renderer's camera and view distance.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    /**
     * The shaders are fixed and never loaded here, unlike Minecraft, which loads them from
     * resources on reload.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance(net.minecraft.resources.ResourceLocation.withDefaultNamespace("position_color"));
    private static final ShaderInstance POSITION_TEX = new ShaderInstance(net.minecraft.resources.ResourceLocation.withDefaultNamespace("position_tex"));
    private final Camera camera = new Camera();
    /** The shaders mods registered. */
    public final java.util.List<ShaderInstance> modShaders = new java.util.ArrayList<>();

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }

    public Camera getMainCamera() { return camera; }
    public float getRenderDistance() { return Minecraft.getInstance().options.renderDistance().get() * 16F; }
    public float getDepthFar() { return getRenderDistance() * 4F; }
}
