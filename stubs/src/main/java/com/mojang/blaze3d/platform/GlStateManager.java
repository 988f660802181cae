// Stand-in for Blaze3D: the raw GL state calls; the stand-in has no GL, so bindings are remembered and nothing is drawn.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class GlStateManager {
    private static final Map<Integer, Integer> BOUND = new HashMap<>();

    private GlStateManager() {
    }

    /** A framebuffer binding as last set (0 when none was). */
    public static int _getInteger(int name) { return BOUND.getOrDefault(name, 0); }
    public static void _glBindFramebuffer(int target, int framebuffer) { BOUND.put(target, framebuffer); }
    public static void _glBlitFrameBuffer(int x0, int y0, int x1, int y1, int dx0, int dy0, int dx1, int dy1, int mask, int filter) { }
    public static void _viewport(int x, int y, int w, int h) { }
}
