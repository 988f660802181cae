package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.network.ClientboundRiftBeaconPacket;

/**
 * The beams of rift beacons that summoned a ship: a column of light over each target, in the
 * summoned drive's tether colour, standing for the ticks the server gave and fading at the end.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class SummonBeacons {
    /** How tall a beam stands over its target, in blocks. */
    private static final double HEIGHT = 96.0;
    /** Ticks a beam fades over before it goes. */
    private static final int FADE = 20;

    private record Beam(BlockPos target, long until, int colour) {}

    private static final List<Beam> BEAMS = new ArrayList<>();

    private SummonBeacons() {}

    /** A beacon marked by the server; a new mark at the same target replaces the old. */
    public static void mark(ClientboundRiftBeaconPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || packet.ticks() <= 0) return;
        BEAMS.removeIf(beam -> beam.target().equals(packet.target()));
        int colour = RiftDriveBlockEntity.tetherColour(RiftDriveTier.byIndex(packet.tier()));
        BEAMS.add(new Beam(packet.target().immutable(), level.getGameTime() + packet.ticks(), colour));
    }

    public static void clear() {
        BEAMS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BEAMS.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            BEAMS.clear();
            return;
        }
        long now = level.getGameTime();
        BEAMS.removeIf(beam -> beam.until() <= now);
        if (BEAMS.isEmpty()) return;

        Vec3 eye = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        for (Beam beam : BEAMS) {
            int alpha = (int) (255 * Math.min(1.0, (beam.until() - now) / (double) FADE));
            float x = (float) (beam.target().getX() + 0.5 - eye.x);
            float y = (float) (beam.target().getY() - eye.y);
            float z = (float) (beam.target().getZ() + 0.5 - eye.z);
            int r = beam.colour() >> 16 & 0xFF, g = beam.colour() >> 8 & 0xFF, b = beam.colour() & 0xFF;
            lines.addVertex(pose, x, y, z).setColor(r, g, b, alpha).setNormal(pose, 0f, 1f, 0f);
            lines.addVertex(pose, x, y + (float) HEIGHT, z).setColor(r, g, b, 0).setNormal(pose, 0f, 1f, 0f);
        }
        buffers.endBatch(RenderType.lines());
    }
}
