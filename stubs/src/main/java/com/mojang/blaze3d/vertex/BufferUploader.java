// Stand-in for Blaze3D: draws a finished batch with the current shader; nothing is drawn here.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) { mesh.close(); }
    public static void draw(MeshData mesh) { mesh.close(); }
}
