// Stand-in for Blaze3D: a finished batch of vertices, ready to upload or draw; only its counts are kept.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) implements AutoCloseable {
    @Override public void close() { }
}
