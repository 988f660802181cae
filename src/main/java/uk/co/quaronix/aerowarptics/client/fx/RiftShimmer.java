package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * A glow left on the top of a block a rift bolt struck, in the bolt's accent colour, fading out
 * over {@link #LIFE} ticks.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class RiftShimmer {
    /** Ticks a shimmer lasts. */
    static final int LIFE = 30;

    private static final List<Shimmer> LIVE = new ArrayList<>();

    private RiftShimmer() {
    }

    /** Leaves a shimmer on top of the block at {@code pos}, in {@code colour} (RGB). */
    public static void strike(BlockPos pos, int colour) {
        LIVE.add(new Shimmer(pos.immutable(), colour & 0xFFFFFF));
    }

    /** Drops every shimmer, as when the level changes. */
    public static void clear() {
        LIVE.clear();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().isPaused()) return;
        Iterator<Shimmer> it = LIVE.iterator();
        while (it.hasNext()) {
            Shimmer shimmer = it.next();
            if (++shimmer.age >= LIFE) it.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (AfterShaders.defer(event)) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || LIVE.isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Matrix4f matrix = event.getPoseStack().last().pose();
        Vec3 eye = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        VertexConsumer consumer = buffers.getBuffer(AWRenderTypes.RIFT_MEMBRANE);
        for (Shimmer shimmer : LIVE) {
            // Bright at the strike, fading linearly to nothing at LIFE.
            float fade = 1F - Math.min(1F, (shimmer.age + partial) / LIFE);
            int alpha = (int) (200 * fade);
            int r = shimmer.colour >> 16 & 0xFF;
            int g = shimmer.colour >> 8 & 0xFF;
            int b = shimmer.colour & 0xFF;
            // A quad lying just above the block's top face, in camera-relative space.
            float x = (float) (shimmer.pos.getX() - eye.x);
            float y = (float) (shimmer.pos.getY() + 1.01 - eye.y);
            float z = (float) (shimmer.pos.getZ() - eye.z);
            consumer.addVertex(matrix, x, y, z).setColor(r, g, b, alpha);
            consumer.addVertex(matrix, x, y, z + 1).setColor(r, g, b, alpha);
            consumer.addVertex(matrix, x + 1, y, z + 1).setColor(r, g, b, alpha);
            consumer.addVertex(matrix, x + 1, y, z).setColor(r, g, b, alpha);
        }
        buffers.endBatch(AWRenderTypes.RIFT_MEMBRANE);
    }

    private static final class Shimmer {
        final BlockPos pos;
        final int colour;
        int age;

        Shimmer(BlockPos pos, int colour) {
            this.pos = pos;
            this.colour = colour;
        }
    }
}
