// Stand-in for Blaze3D: a vertex batch uploaded to the GPU for drawing many times; only its vertex count is kept.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }

    private final Usage usage;
    private int vertices;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void bind() { }
    public static void unbind() { }

    public void upload(MeshData mesh) {
        vertices = mesh.vertexCount();
        mesh.close();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (closed) throw new IllegalStateException("Vertex buffer is closed");
    }

    public void draw() { }
    public int vertexCount() { return vertices; }
    public boolean isInvalid() { return closed; }
    @Override public void close() { closed = true; }
}
