package uk.co.quaronix.aerowarptics.client.fx;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorTheme;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpEffectPacket;

/**
 * The rifts the server cues with {@link ClientboundWarpEffectPacket}: each end of a rift is held in
 * {@link RiftEffectManager} for as long as its last cue asks, and sealed on a close or when the time
 * runs out.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class WarpEffects {
    /** Ticks a cued rift takes to open. */
    private static final int OPEN_TICKS = 20;
    /** Ticks a transit cue's rift takes to open: it is already there, or flashes up. */
    private static final int TRANSIT_OPEN_TICKS = 4;

    private static final Map<Long, Cue> CUES = new LinkedHashMap<>();

    private WarpEffects() {
    }

    /** One end of a cued rift and the ticks it has left. */
    private static final class Cue {
        ClientboundWarpEffectPacket packet;
        int left;
        boolean transit;
    }

    /** Takes a cue from the server. */
    public static void accept(ClientboundWarpEffectPacket packet) {
        long key = key(packet);
        if (packet.stage() == ClientboundWarpEffectPacket.Stage.RIFT_CLOSE) {
            CUES.remove(key);
            RiftEffectManager.seal(key);
            return;
        }
        Cue cue = CUES.computeIfAbsent(key, k -> new Cue());
        boolean fresh = cue.packet == null;
        cue.packet = packet;
        // A hold or transit never shortens what an earlier cue promised.
        cue.left = Math.max(cue.left, packet.duration());
        cue.transit |= packet.stage() == ClientboundWarpEffectPacket.Stage.RIFT_TRANSIT;
        if (fresh) hold(key, cue);
    }

    /** Drops every cue, as when the level changes. */
    public static void clear() {
        for (Long key : CUES.keySet()) RiftEffectManager.release(key);
        CUES.clear();
        DriveSpinUpSound.clear();
    }

    /** A drive's client tick: its spin-up is heard while it stabilizes. */
    public static void tickDrive(RiftDriveBlockEntity drive) {
        DriveSpinUpSound.follow(drive);
    }

    /** A position in a ship's plot carried to where it stands in the world; a world position stays as it is. */
    public static Vec3 toWorld(ClientLevel level, Vec3 pos) {
        Pose3dc pose = TerrainHologram.poseOf(level, BlockPos.containing(pos), 1F);
        return pose == null ? pos : pose.transformPosition(pos);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().level == null) {
            CUES.clear();
            return;
        }
        if (Minecraft.getInstance().isPaused()) return;
        Iterator<Map.Entry<Long, Cue>> it = CUES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Cue> entry = it.next();
            Cue cue = entry.getValue();
            if (--cue.left <= 0) {
                RiftEffectManager.seal(entry.getKey());
                it.remove();
            } else {
                hold(entry.getKey(), cue);
            }
        }
    }

    private static void hold(long key, Cue cue) {
        ClientboundWarpEffectPacket p = cue.packet;
        double radius = p.radius() * p.scale();
        RiftModulatorTheme[] themes = RiftModulatorTheme.values();
        RiftModulatorTheme theme = p.theme() >= 0 && p.theme() < themes.length ? themes[p.theme()] : RiftModulatorTheme.STANDARD;
        RiftEffectManager.hold(key, p.centre(), p.normal(), radius, radius, p.colour(), p.accent(), theme,
                cue.transit ? TRANSIT_OPEN_TICKS : OPEN_TICKS, cue.transit);
    }

    /** The rift's owner and end in one key: an exit and an entry of one owner are held apart. */
    private static long key(ClientboundWarpEffectPacket packet) {
        long owner = packet.id().getMostSignificantBits() * 31 + packet.id().getLeastSignificantBits();
        return owner * 2 + (packet.exit() ? 1 : 0);
    }
}
