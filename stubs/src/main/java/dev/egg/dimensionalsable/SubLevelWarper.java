// Stand-in for Dimensional Sable: moves a sub-level, with the players aboard it, into another level.
package dev.egg.dimensionalsable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3d;

public final class SubLevelWarper {
    private SubLevelWarper() {
    }

    /**
     * Moves the sub-level into {@code destination}, posed at {@code desiredPos}: its blocks go to a plot there, it
     * keeps its id, and the players aboard go with it, where they stood on it. Returns how many sub-levels moved
     * (0 when the destination has no free plot, and nothing moves).
     */
    public static int warpConnectedSubLevels(ServerSubLevel subLevel, ServerLevel destination, Vector3d desiredPos) {
        ServerLevel source = subLevel.getLevel();
        if (source == destination) throw new IllegalArgumentException("the sub-level is already in " + destination.dimension().location());
        Vector3d from = new Vector3d(subLevel.logicalPose().position());
        List<ServerPlayer> aboard = source.players().stream()
                .filter(player -> Sable.HELPER.getTrackingOrVehicleSubLevel(player) == subLevel).toList();
        ServerSubLevelContainer target = SubLevelContainer.getContainer(destination);
        if (target.takeIn(subLevel, desiredPos) == null) return 0;
        SubLevelContainer.getContainer(source).removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
        for (ServerPlayer player : aboard) {
            player.stopRiding();
            player.teleportTo(destination, player.getX() - from.x + desiredPos.x, player.getY() - from.y + desiredPos.y,
                    player.getZ() - from.z + desiredPos.z, player.getYRot(), player.getXRot());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, source.dimension(), destination.dimension()));
        }
        return 1;
    }
}
