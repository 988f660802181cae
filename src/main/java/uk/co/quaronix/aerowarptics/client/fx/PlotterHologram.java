package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.client.screen.HologramMesh;
import uk.co.quaronix.aerowarptics.plotter.Plot;
import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;
import uk.co.quaronix.aerowarptics.plotter.PlotterSurvey;

/**
 * A surveyed patch of the world held as a mesh on the GPU, drawn as coloured quads, together with the
 * line marks for a plot's target and exit over it.
 */
@OnlyIn(Dist.CLIENT)
public final class PlotterHologram implements AutoCloseable {

    /**
     * 48 line segments per ring.
     */
    private static final int RING_SEGMENTS = 48;
    private final PlotterSurvey survey;
    /** The ground plane, worldY. */
    private final int groundY;
    /** Each cell's height above the ground plane, size * size. */
    private final int[] tops;

    /** The geometry on the GPU, or null when there is none or it has been closed. */
    private @Nullable VertexBuffer buffer;
    /** Quads in it. */
    private final int quads;
    /** The mesh's floor, as the mesh builder reports it. */
    private final float floor;

    private PlotterHologram(PlotterSurvey survey, int groundY, int[] tops, @Nullable VertexBuffer buffer,
                            int quads, float floor) {
        this.survey = survey;
        this.groundY = groundY;
        this.tops = tops;
        this.buffer = buffer;
        this.quads = quads;
        this.floor = floor;
    }

    /**
     * Builds the hologram from a survey and uploads its mesh to the GPU.
     */
    public static PlotterHologram of(PlotterSurvey survey) {
        int size = survey.size();
        int[] span = survey.span();
        // Without a surveyed ground, the middle of the height span stands in for it.
        int ground = survey.groundY() == -32768
                ? (span[0] + span[1]) / 2
                : survey.groundY();

        int[] heights = new int[size * size];
        int[] colours = new int[size * size];
        int[] tops = new int[size * size];

        for (int sz = 0; sz < size; sz++) {
            for (int sx = 0; sx < size; sx++) {
                int i = sz * size + sx;
                boolean known = survey.known(sx, sz);
                // Unknown cells get MIN_VALUE in both heights and tops. Tops is only subtracted
                // for known cells, which keeps MIN_VALUE from overflowing.
                heights[i] = known ? survey.height(sx, sz) : Integer.MIN_VALUE;
                colours[i] = known ? survey.colour(sx, sz) : 0;
                tops[i] = known
                        ? survey.height(sx, sz) - ground
                        : Integer.MIN_VALUE;
            }
        }

        HologramMesh mesh = HologramMesh.build(size, heights, colours, ground);
        VertexBuffer buffer = null;

        // With no quads nothing is uploaded, the buffer stays null, and draw does nothing.
        if (mesh.quads() > 0) {
            try (ByteBufferBuilder bytes = new ByteBufferBuilder(
                    mesh.quads() * 4 * DefaultVertexFormat.POSITION_COLOR.getVertexSize())) {
                BufferBuilder builder = new BufferBuilder(
                        bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                float[] positions = mesh.positions();
                int[] shades = mesh.colours();
                for (int q = 0; q < mesh.quads(); q++) {
                    // Positions hold 12 floats per quad: four corners of x, y, z. Colours hold one
                    // entry per quad.
                    int at = q * 12;
                    for (int c = 0; c < 4; c++) {
                        builder.addVertex(positions[at + c * 3], positions[at + c * 3 + 1], positions[at + c * 3 + 2])
                                .setColor(shades[q] | 0xFF000000);
                    }
                }
                MeshData data = builder.build();
                // If the builder yields no data, the buffer stays null.
                if (data != null) {
                    buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    buffer.bind();
                    buffer.upload(data);
                    VertexBuffer.unbind();
                }
            }
        }

        return new PlotterHologram(survey, ground, tops, buffer, mesh.quads(), mesh.floor());
    }

    public PlotterSurvey survey() {
        return survey;
    }

    public int size() {
        return survey.size();
    }

    public int radius() {
        return survey.radius();
    }

    public int quads() {
        return quads;
    }

    /**
     * The mesh's floor, as the mesh builder reports it.
     */
    public float floor() {
        return floor;
    }

    public int groundY() {
        return groundY;
    }

    /**
     * Height above the ground at a cell, {@link Integer#MIN_VALUE} where unknown or outside the survey.
     */
    public int top(int sx, int sz) {
        int size = survey.size();
        return sx >= 0 && sz >= 0 && sx < size && sz < size
                ? tops[sz * size + sx]
                : Integer.MIN_VALUE;
    }

    /** The world X for a survey column. */
    public int worldX(int sx) {
        return survey.worldX(sx);
    }

    /** The world Z for a survey row. */
    public int worldZ(int sz) {
        return survey.worldZ(sz);
    }

    /** The surveyed height at a cell, in world Y. */
    public int worldY(int sx, int sz) {
        return survey.height(sx, sz);
    }

    /**
     * A world point in the model's frame: centred on the survey, with the top of the ground plane at zero.
     */
    public Vec3 toModel(Vec3 world) {
        // The top face of the ground block, at groundY + 1, maps to 0. With groundY 64, world y 65
        // gives model y 0.
        return new Vec3(world.x - survey.centreX(), world.y - groundY - 1.0, world.z - survey.centreZ());
    }

    /**
     * The ground height under a model-frame spot, or 0 where unsurveyed.
     */
    public double groundUnder(double modelX, double modelZ) {
        // Model coordinates are shifted by the radius into survey indices. With radius 16, x =
        // -0.5 floors to -1 and gives column 15.
        int top = top((int) Math.floor(modelX) + radius(), (int) Math.floor(modelZ) + radius());
        // Top counts up from the ground plane, so it is in the same units as model y; unsurveyed
        // spots give the plane itself.
        return top == Integer.MIN_VALUE ? 0 : top;
    }

    /** The surveyed height at a world column, or the passed fallback when unsurveyed. */
    public int groundAt(int worldX, int worldZ, int fallback) {
        int sx = worldX - survey.centreX() + radius();
        int sz = worldZ - survey.centreZ() + radius();
        return survey.known(sx, sz) ? survey.height(sx, sz) : fallback;
    }

    /**
     * Draws the mesh, tinted. {@code rise} scales its height so a fresh scan grows up instead of popping in.
     */
    public void draw(Matrix4f view, Matrix4f projection, float r, float g, float b, float alpha, float rise) {
        if (buffer == null || alpha <= 0) {
            return;
        }
        // Scale the height by the rise, never quite down to zero.
        Matrix4f model = new Matrix4f(view)
                .scale(1f, Math.max(0.001f, rise), 1f);

        RenderSystem.setShaderColor(r, g, b, alpha);
        buffer.bind();
        buffer.drawWithShader(model, projection, GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();
        // The shader colour is shared state, so it is reset to white to keep later draws untinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Draws the marks over the mesh: a beam up from the target with rings at its foot, optionally the range
     * ring, a stalk from the exit aperture down to the ground under it, the exit's rings and arrow, and a
     * dashed line from the exit back to the target.
     *
     * @param targetY The level the target is taken at.
     * @param pulse Drives the inner ring's size and brightness.
     */
    public void marks(Matrix4f pose, Plot plot, int targetY, double pulse, int colour, boolean showRange,
                      double range) {
        // The target is centred in its block and placed on its top face.
        Vec3 target = toModel(new Vec3(plot.targetX() + 0.5, targetY + 1.0, plot.targetZ() + 0.5));
        Plot at = plot.withTargetY(targetY);
        PlotGeometry.Frame exit = PlotGeometry.exit(
                new Vec3(plot.targetX() + 0.5, targetY + 1.0, plot.targetZ() + 0.5), at);
        // Only the centre needs toModel; it is a pure translation, so the exit's directions still
        // hold in the model frame.
        Vec3 exitCentre = toModel(exit.centre());

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.lineWidth(2.0f);

        // In DEBUG_LINES each pair of vertices is a separate segment, which is why line adds
        // exactly two.
        BufferBuilder lines = Tesselator.getInstance().begin(
                VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

        int targetColour = 0xFFFF5040;

        // A beam straight up from the target, with two rings at its foot.
        line(lines, pose, target, target.add(0.0, 48.0, 0.0), targetColour);
        // Rings are lifted slightly so they do not sit flush with the surface they mark.
        ring(lines, pose, target.add(0.0, 0.05, 0.0), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                3.0, targetColour);
        ring(lines, pose, target.add(0.0, 0.05, 0.0), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                1.2, targetColour);

        if (showRange) {
            ring(lines, pose, target.add(0.0, 0.1, 0.0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), range,
                    0x60E0C090);
        }

        // The stalk from the exit down to the surveyed ground under it, with a ring where it lands.
        double below = groundUnder(exitCentre.x, exitCentre.z);
        int stalk = 0x90FFFFFF;
        line(lines, pose, exitCentre, new Vec3(exitCentre.x, below, exitCentre.z), stalk);
        ring(lines, pose, new Vec3(exitCentre.x, below + 0.05, exitCentre.z), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                1.0, stalk);

        // The exit aperture: its rim, a pulsing inner ring, and an arrow along its normal.
        int rim = 0xFF000000 | colour;
        // Pulse 0 to 1 gives toWhite 0.5 to 1, and the inner ring's radius runs from 0.55 to 0.9
        // of the aperture radius.
        int bright = 0xFF000000 | brighten(colour, 0.5f + 0.5f * (float) pulse);
        Vec3 right = exit.right();
        Vec3 up = exit.up();

        ring(lines, pose, exitCentre, right, up, plot.radius(), rim);
        ring(lines, pose, exitCentre, right, up, plot.radius() * (0.55 + 0.35 * pulse), bright);

        // The arrow is at least 6 blocks long. Its two barbs go 2 back along the normal and 1.5 to
        // either side.
        Vec3 ahead = exitCentre.add(exit.normal().scale(Math.max(6.0, plot.radius() * 2.5)));
        line(lines, pose, exitCentre, ahead, bright);

        Vec3 back = exit.normal().scale(-2.0);
        line(lines, pose, ahead, ahead.add(back).add(right.scale(1.5)), bright);
        line(lines, pose, ahead, ahead.add(back).add(right.scale(-1.5)), bright);

        dashed(lines, pose, exitCentre, target, 0xA0FFD0A0);

        // The target beam is always added, so the build never has zero vertices.
        BufferUploader.drawWithShader(lines.buildOrThrow());
        RenderSystem.lineWidth(1.0f);
    }

    private static void line(BufferBuilder lines, Matrix4f pose, Vec3 from, Vec3 to, int argb) {
        lines.addVertex(pose, (float) from.x, (float) from.y, (float) from.z).setColor(argb);
        lines.addVertex(pose, (float) to.x, (float) to.y, (float) to.z).setColor(argb);
    }

    /** A dashed line between two points. */
    private static void dashed(BufferBuilder lines, Matrix4f pose, Vec3 from, Vec3 to, int argb) {
        double length = from.distanceTo(to);
        // One slot per 3 blocks, clamped to 1–64, with only even slots drawn. At 30 blocks that is
        // 10 slots and 5 dashes; a single slot draws the whole line.
        int dashes = (int) Math.max(1, Math.min(64, length / 3.0));

        for (int i = 0; i < dashes; i += 2) {
            Vec3 a = from.lerp(to, i / (double) dashes);
            Vec3 b = from.lerp(to, Math.min(1.0, (i + 1) / (double) dashes));
            line(lines, pose, a, b, argb);
        }
    }

    private static void ring(BufferBuilder lines, Matrix4f pose, Vec3 centre, Vec3 right, Vec3 up,
                             double radius, int argb) {
        Vec3 last = null;

        // Running to i = RING_SEGMENTS brings the last point back to angle 2π, closing the ring
        // with 48 segments.
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            double angle = (Math.PI * 2 * i) / RING_SEGMENTS;
            Vec3 point = centre.add(right.scale(Math.cos(angle) * radius))
                    .add(up.scale(Math.sin(angle) * radius));
            if (last != null) {
                line(lines, pose, last, point, argb);
            }
            last = point;
        }
    }

    private static int brighten(int rgb, float toWhite) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        // Each channel moves up to 60% of the way to 255. Red 0x20 with toWhite 1 becomes 32 + 134
        // = 166.
        r += Math.round((255 - r) * toWhite * 0.6f);
        g += Math.round((255 - g) * toWhite * 0.6f);
        b += Math.round((255 - b) * toWhite * 0.6f);

        // Alpha is dropped here; callers OR in 0xFF000000.
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public void close() {
        if (buffer != null) {
            buffer.close();
            // Clearing the field makes a second close a no-op and makes draw return early.
            buffer = null;
        }
    }
}
