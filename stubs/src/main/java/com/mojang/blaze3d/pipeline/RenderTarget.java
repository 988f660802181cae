// Stand-in for Blaze3D: a framebuffer; the stand-in keeps its size and ids, and draws nothing into it.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId;
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = ++nextId;
    private final int colourTextureId = ++nextId;
    private boolean stencil;
    private int filterMode;

    protected RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    public void resize(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }

    public void setFilterMode(int mode) { filterMode = mode; }
    public int getColorTextureId() { return colourTextureId; }
    /**
     * Binds nothing in this stub, unlike Blaze3D, which binds this framebuffer for drawing and can
     * set the viewport.
     */
    public void bindWrite(boolean setViewport) { }
    public void unbindWrite() { }
    public boolean isStencilEnabled() { return stencil; }
    public void enableStencil() { stencil = true; }
    public void destroyBuffers() { }
}
