// Stand-in for Dimensional Sable: moves a sub-level and those connected to it, with the players aboard, into another level.
package dev.egg.dimensionalsable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3d;

public final class SubLevelWarper {
    private SubLevelWarper() {
    }

    /**
     * Moves the sub-level and the sub-levels connected to it (through the swivel bearings aboard, one after another)
     * into {@code destination}, the first posed at {@code desiredPos} and the rest where they stood against it: their
     * blocks go to plots there, each keeps its id, and the players aboard go with them, where they stood on them.
     * Returns how many sub-levels moved (0 when the destination has too few free plots, and nothing moves).
     */
    public static int warpConnectedSubLevels(ServerSubLevel subLevel, ServerLevel destination, Vector3d desiredPos) {
        ServerLevel source = subLevel.getLevel();
        if (source == destination) throw new IllegalArgumentException("the sub-level is already in " + destination.dimension().location());
        ServerSubLevelContainer target = SubLevelContainer.getContainer(destination);
        List<ServerSubLevel> connected = connected(subLevel);
        int side = 1 << target.getLogSideLength();
        if (side * side - target.getOccupancy().cardinality() < connected.size()) return 0;
        Vector3d shift = new Vector3d(desiredPos).sub(subLevel.logicalPose().position());
        for (ServerSubLevel sub : connected) {
            List<ServerPlayer> aboard = source.players().stream()
                    .filter(player -> Sable.HELPER.getTrackingOrVehicleSubLevel(player) == sub).toList();
            target.takeIn(sub, new Vector3d(sub.logicalPose().position()).add(shift));
            SubLevelContainer.getContainer(source).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
            for (ServerPlayer player : aboard) {
                player.stopRiding();
                player.teleportTo(destination, player.getX() + shift.x, player.getY() + shift.y, player.getZ() + shift.z,
                        player.getYRot(), player.getXRot());
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, source.dimension(), destination.dimension()));
            }
        }
        return connected.size();
    }

    /** The sub-level first, then every sub-level a swivel bearing aboard one of them turns. */
    private static List<ServerSubLevel> connected(ServerSubLevel subLevel) {
        ServerLevel source = subLevel.getLevel();
        List<ServerSubLevel> chain = new ArrayList<>(List.of(subLevel));
        for (int i = 0; i < chain.size(); i++) {
            for (BlockPos pos : source.blockEntityPositions()) {
                if (chain.get(i).getPlot().contains(pos) && source.getBlockEntity(pos) instanceof SwivelBearingBlockEntity bearing
                        && bearing.getSubLevelID() != null
                        && SubLevelContainer.getContainer(source).getSubLevel(bearing.getSubLevelID()) instanceof ServerSubLevel part
                        && !chain.contains(part)) chain.add(part);
            }
        }
        return chain;
    }
}
