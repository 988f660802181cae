// Stand-in for Blaze3D: builds a batch of vertices; the stand-in counts them and drops their data.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private int vertices;
    private boolean built;

    /**
     * The byte buffer is ignored and no vertex data is written in this stub; Blaze3D writes each
     * vertex into it.
     */
    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /** The batch, or null when no vertex was added. */
    public MeshData build() {
        if (built) throw new IllegalStateException("Buffer already built");
        built = true;
        return vertices == 0 ? null : new MeshData(format, mode, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("Not building");
        vertices++;
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
