// Stand-in for Blaze3D: an image in memory, ABGR pixels.
package com.mojang.blaze3d.platform;

import java.util.function.IntUnaryOperator;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Unchecked here, so an x past the width reads the next row; Blaze3D throws.
     */
    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    public void applyToAllPixels(IntUnaryOperator f) {
        for (int i = 0; i < pixels.length; i++) pixels[i] = f.applyAsInt(pixels[i]);
    }

    @Override public void close() { }
}
