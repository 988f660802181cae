package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;

/**
 * Shared line/surface ink for the plotter's projected drawings — colour
 * packing ({@link #argb}, {@link #mix}), the per-pixel world-space width
 * ({@link #width}), and the billboarded-quad primitives built on them.
 */
@OnlyIn(Dist.CLIENT)
final class LightStrokes {

    /** World size of one screen pixel per block of distance. */
    private static final double PIXEL = 0.0012987012987012987;
    /** Full-bright light on every face. */
    private static final int GLOW_LIGHT = 240;

    /** The per-layer render types. */
    enum Layer {
        /**
         * SHADE and BODY share one render type, so closing either pen flushes both layers' pending
         * vertices.
         */
        THROUGH(AWRenderTypes.HOLOGRAM_THROUGH),
        SHADE(AWRenderTypes.HOLOGRAM),
        BODY(AWRenderTypes.HOLOGRAM),
        GLOW(AWRenderTypes.RIFT_FIRE);

        final RenderType type;

        Layer(RenderType type) {
            this.type = type;
        }
    }

    /** A buffer fetched once per layer, drawn camera-relative down this eye. */
    static final class Pen {
        final Layer layer;
        final Vec3 eye;
        /**
         * Fetched once in open(). Quads write into it until close() ends the batch.
         */
        private final VertexConsumer consumer;
        private final Matrix4f matrix;

        private Pen(Layer layer, VertexConsumer consumer, Matrix4f matrix, Vec3 eye) {
            this.layer = layer;
            this.consumer = consumer;
            this.matrix = matrix;
            this.eye = eye;
        }
    }

    private LightStrokes() {
    }

    static Pen open(MultiBufferSource.BufferSource buffers, Layer layer,
                    Matrix4f matrix, Vec3 eye) {
        return new Pen(layer, buffers.getBuffer(layer.type), matrix, eye);
    }

    /** Commits the layer's batch. */
    static void close(MultiBufferSource.BufferSource buffers, Pen pen) {
        buffers.endBatch(pen.layer.type);
    }

    /** Packs an alpha (0..1) over a base RGB colour. */
    static int argb(int rgb, double alpha) {
        // Alpha is rounded and clamped, so 0.5 becomes 128 and 1.4 becomes 255. The input's own
        // top byte is discarded.
        return (Mth.clamp((int) Math.round(alpha * 255), 0, 255) << 24) | (rgb & 0xffffff);
    }

    /**
     * Component-wise RGB mix, {@code t} clamped to 0..1.
     */
    static int mix(int a, int b, double t) {
        // Both inputs' alpha is ignored and the result carries none, so wrap it in argb. For
        // example, red and blue at 0.5 give 0x800080.
        float f = (float) Mth.clamp(t, 0, 1);
        int r = Math.round(Mth.lerp(f, (a >> 16) & 0xff, (b >> 16) & 0xff));
        int gg = Math.round(Mth.lerp(f, (a >> 8) & 0xff, (b >> 8) & 0xff));
        int bb = Math.round(Mth.lerp(f, a & 0xff, b & 0xff));
        return (r << 16) | (gg << 8) | bb;
    }

    /** World width of {@code pixels} on screen at this point's distance,
     * never thinner than 0.03 blocks. */
    static double width(Pen pen, Vec3 at, double pixels) {
        // At 20 blocks, 2 pixels is about 0.052 blocks. Closer than about 11.5 blocks, the 0.03
        // floor takes over.
        return Math.max(0.03, at.distanceTo(pen.eye) * pixels * PIXEL);
    }

    /** A billboarded strip between two world points, {@code pixels} wide on screen. */
    static void stroke(Pen pen, Vec3 a, Vec3 b, double pixels, int argb) {
        // Each end is sized from its own distance, so a long stroke keeps roughly constant screen
        // width.
        stroke(pen, a, b, width(pen, a, pixels), width(pen, b, pixels), argb, argb);
    }

    /**
     * A tapering strip between two world points, billboarded to this eye. Both
     * ends carry their own width and colour.
     */
    static void stroke(Pen pen, Vec3 a, Vec3 b, double widthA, double widthB,
                       int argbA, int argbB) {
        // The unsigned shift reads the alpha byte. The stroke draws nothing only when both ends
        // are fully transparent.
        if ((argbA >>> 24) == 0 && (argbB >>> 24) == 0) {
            return;
        }
        Vec3 along = b.subtract(a);
        // Side is perpendicular to the strip and to the ray from its midpoint to the eye, so the
        // strip faces the camera.
        Vec3 side = along.cross(pen.eye.subtract(a.add(b).scale(0.5)));
        if (side.lengthSqr() < 1.0e-12) {
            return; // viewed end-on; nothing to show
        }
        side = side.normalize();
        // The widths are full widths, split half to each side.
        Vec3 sa = side.scale(widthA * 0.5);
        Vec3 sb = side.scale(widthB * 0.5);
        quad(pen, a.subtract(sa), a.add(sa), b.add(sb), b.subtract(sb),
                argbA, argbA, argbB, argbB);
    }

    /** A full-turn ring around the frame origin. */
    static void ring(Pen pen, PlotGeometry.Frame frame, double radius, double pixels, int argb) {
        arc(pen, frame, radius, 0, Math.PI * 2, pixels, argb);
    }

    /** An arc around the frame origin, one strip per segment. */
    static void arc(Pen pen, PlotGeometry.Frame frame, double radius,
                    double from, double to, double pixels, int argb) {
        if (argb >>> 24 == 0 || radius <= 0) {
            return;
        }
        // About 64 segments per full turn, clamped to 3..64. A quarter turn gets 16, a tiny arc
        // gets 3, and more than a full turn still gets 64.
        int segments = Mth.clamp((int) Math.ceil(Math.abs(to - from) / (Math.PI * 2) * 64), 3, 64);
        Vec3 last = null;
        // There are segments + 1 points, and the first only seeds last.
        for (int i = 0; i <= segments; i++) {
            double t = from + (to - from) * i / segments;
            Vec3 p = frame.world(Math.cos(t) * radius, Math.sin(t) * radius, 0);
            if (last != null) {
                stroke(pen, last, p, pixels, argb);
            }
            last = p;
        }
    }

    /**
     * An annular band in the frame's plane — the arc's filled sibling. Inner
     * and outer edges carry their own colour.
     */
    static void band(Pen pen, PlotGeometry.Frame frame, double inner, double outer,
                     int argbInner, int argbOuter) {
        // OR-ing the colours and then shifting is nonzero when either edge has any alpha. An empty
        // or inverted band draws nothing.
        if ((argbInner | argbOuter) >>> 24 == 0 || outer <= inner) {
            return;
        }
        // The segment count is fixed regardless of radius.
        final int segments = 64;
        for (int i = 0; i < segments; i++) {
            double t0 = Math.PI * 2 * i / segments;
            double t1 = Math.PI * 2 * (i + 1) / segments;
            quad(pen,
                    frame.world(Math.cos(t0) * inner, Math.sin(t0) * inner, 0),
                    frame.world(Math.cos(t1) * inner, Math.sin(t1) * inner, 0),
                    frame.world(Math.cos(t1) * outer, Math.sin(t1) * outer, 0),
                    frame.world(Math.cos(t0) * outer, Math.sin(t0) * outer, 0),
                    argbInner, argbInner, argbOuter, argbOuter);
        }
    }

    /**
     * A tube of {@code radius} around the frame's axis, from {@code from} to
     * {@code to} along it, one quad per segment with its own colour per end.
     */
    static void tube(Pen pen, PlotGeometry.Frame frame, double radius,
                     double from, double to, int argbFrom, int argbTo) {
        if ((argbFrom | argbTo) >>> 24 == 0) {
            return;
        }
        final int rim = 48;
        for (int i = 0; i < rim; i++) {
            double t0 = Math.PI * 2 * i / rim;
            double t1 = Math.PI * 2 * (i + 1) / rim;
            double ax = Math.cos(t0) * radius;
            double ay = Math.sin(t0) * radius;
            double bx = Math.cos(t1) * radius;
            double by = Math.sin(t1) * radius;
            quad(pen,
                    frame.world(ax, ay, from),
                    frame.world(bx, by, from),
                    frame.world(bx, by, to),
                    frame.world(ax, ay, to),
                    argbFrom, argbFrom, argbTo, argbTo);
        }
    }

    /**
     * A face-on annular band at an arbitrary world centre, billboarded to
     * this eye, with inner/outer colours like {@link #band}. Draws nothing
     * when the eye sits on the centre.
     */
    static void disc(Pen pen, Vec3 centre, double inner, double outer,
                     int argbInner, int argbOuter) {
        if ((argbInner | argbOuter) >>> 24 == 0 || outer <= 0) {
            return;
        }
        Vec3 toward = pen.eye.subtract(centre);
        if (toward.lengthSqr() < 1.0e-9) {
            return;
        }
        // Any reference up that is not parallel to toward works. Near-vertical views switch to X
        // so the cross product does not vanish.
        Vec3 up = Math.abs(toward.normalize().y) > 0.99
                ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = toward.cross(up).normalize();
        // Up is re-derived so that up, right and toward are mutually perpendicular.
        up = right.cross(toward).normalize();
        PlotGeometry.Frame facing = new PlotGeometry.Frame(
                centre, toward.normalize(), up, right);
        band(pen, facing, inner, outer, argbInner, argbOuter);
    }

    /**
     * A jagged lightning bolt — strokes walking between two points with
     * seeded lateral jabs ({@link RiftShatter#noise}), the displacement
     * pinned to zero at both ends.
     */
    static void bolt(Pen pen, Vec3 a, Vec3 b, int seed, double amplitude,
                     double pixels, int argb) {
        Vec3 axis = b.subtract(a);
        // Side is horizontal across the bolt. A vertical bolt has none, so X is used.
        Vec3 side = axis.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0e-9) {
            side = new Vec3(1, 0, 0);
        }
        side = side.normalize();
        // Up is perpendicular to both, so the two jabs move across the bolt and never along it.
        Vec3 up = axis.cross(side).normalize();
        final int steps = 10;
        Vec3 last = a;
        // Starting at 1 gives exactly ten strokes, the first from a. At t = 1, pin is zero to
        // within rounding, so the last stroke ends at b.
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double pin = Math.sin(Math.PI * t); // 0 at both ends
            // Indices 2i and 2i+1 give each step and each axis its own noise draw from the seed.
            double jab = (RiftShatter.noise(seed, i * 2) - 0.5) * 2 * amplitude * pin;
            double jab2 = (RiftShatter.noise(seed, i * 2 + 1) - 0.5) * 2 * amplitude * pin;
            Vec3 at = a.add(axis.scale(t)).add(side.scale(jab)).add(up.scale(jab2));
            stroke(pen, last, at, pixels, argb);
            last = at;
        }
    }

    /** One camera-relative quad with per-vertex colour — every primitive's core. */
    static void quad(Pen pen, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                     int argbA, int argbB, int argbC, int argbD) {
        // Only GLOW gets the longer vertex. The other layers write position and colour alone.
        if (pen.layer == Layer.GLOW) {
            // The glow format also takes UV, full-bright light and a normal.
            glowVertex(pen, a, argbA);
            glowVertex(pen, b, argbB);
            glowVertex(pen, c, argbC);
            glowVertex(pen, d, argbD);
            return;
        }
        flatVertex(pen, a, argbA);
        flatVertex(pen, b, argbB);
        flatVertex(pen, c, argbC);
        flatVertex(pen, d, argbD);
    }

    private static void flatVertex(Pen pen, Vec3 at, int argb) {
        // Positions are made eye-relative in double before narrowing to float, which keeps
        // precision far from the world origin.
        pen.consumer.addVertex(pen.matrix,
                        (float) (at.x - pen.eye.x),
                        (float) (at.y - pen.eye.y),
                        (float) (at.z - pen.eye.z))
                .setColor(argb);
    }

    private static void glowVertex(Pen pen, Vec3 at, int argb) {
        pen.consumer.addVertex(pen.matrix,
                        (float) (at.x - pen.eye.x),
                        (float) (at.y - pen.eye.y),
                        (float) (at.z - pen.eye.z))
                .setColor(argb)
                .setUv(0.5f, 0.5f)
                .setUv2(GLOW_LIGHT, GLOW_LIGHT)
                .setNormal(0, 1, 0);
    }
}
