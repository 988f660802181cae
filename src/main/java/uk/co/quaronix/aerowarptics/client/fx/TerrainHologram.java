package uk.co.quaronix.aerowarptics.client.fx;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import org.jetbrains.annotations.Nullable;

/** Where blocks on a ship stand in the world, for holograms drawn over them. */
public final class TerrainHologram {
    private TerrainHologram() {
    }

    /**
     * The pose of the ship whose plot holds the block, or null for a block in the world. A partial
     * tick of 1 asks for the pose as last ticked; less than that, for the pose as drawn this frame.
     */
    public static @Nullable Pose3dc poseOf(ClientLevel level, BlockPos pos, float partialTick) {
        SubLevel ship = Sable.HELPER.getContaining(level, pos);
        if (ship == null) return null;
        return partialTick < 1 && ship instanceof ClientSubLevel drawn ? drawn.renderPose() : ship.logicalPose();
    }
}
