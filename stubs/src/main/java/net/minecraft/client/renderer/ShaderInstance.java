// Stand-in for Minecraft: a loaded core shader; no shader file is read, so uniforms accept and drop values.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class ShaderInstance {
    private final ResourceLocation name;

    public ShaderInstance(ResourceLocation name) { this.name = name; }

    /** No shader file is read: the program is known by its name and layout only. */
    public ShaderInstance(net.minecraft.server.packs.resources.ResourceProvider resources, ResourceLocation name,
            com.mojang.blaze3d.vertex.VertexFormat format) throws java.io.IOException {
        this(name);
    }

    public ResourceLocation getName() { return name; }
    public com.mojang.blaze3d.shaders.AbstractUniform safeGetUniform(String uniform) { return new com.mojang.blaze3d.shaders.AbstractUniform(); }
}
