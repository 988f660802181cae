// Stand-in for Blaze3D: the render state; matrices are kept (JOML), the rest is accepted and dropped.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final float[] SHADER_COLOUR = {1, 1, 1, 1};

    private RenderSystem() {
    }

    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthMask(boolean mask) { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void enableScissor(int x, int y, int w, int h) { }
    public static void disableScissor() { }
    public static void lineWidth(float width) { }
    public static void clear(int mask, boolean onMac) { }
    public static void viewport(int x, int y, int w, int h) { }
    public static void setShader(Supplier<ShaderInstance> shader) { }
    public static void setShaderTexture(int unit, ResourceLocation texture) { }
    public static void setShaderTexture(int unit, int texture) { }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOUR[0] = r;
        SHADER_COLOUR[1] = g;
        SHADER_COLOUR[2] = b;
        SHADER_COLOUR[3] = a;
    }

    public static float[] getShaderColor() { return SHADER_COLOUR; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    /**
     * This stub hands back the live stack, so its edits show at once; Blaze3D returns the matrix
     * copied by applyModelViewMatrix.
     */
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static void applyModelViewMatrix() { }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static VertexSorting getVertexSorting() { return sorting; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting order) {
        projection = new Matrix4f(matrix);
        sorting = order;
    }

    /**
     * Only the matrix is saved in this stub; Blaze3D also saves and restores the vertex sorting.
     */
    public static void backupProjectionMatrix() { savedProjection = new Matrix4f(projection); }
    public static void restoreProjectionMatrix() { projection = new Matrix4f(savedProjection); }
}
