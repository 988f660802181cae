// Stand-in for Blaze3D: the shared immediate-mode builder.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final ByteBufferBuilder bytes = new ByteBufferBuilder(786432);

    /**
     * Never throws here; Blaze3D throws before init.
     */
    public static Tesselator getInstance() { return INSTANCE; }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) { return new BufferBuilder(bytes, mode, format); }
}
