// Stand-in for Sable: a server sub-level's plot.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerLevelPlot extends LevelPlot {
    private final ServerLevel level;

    public ServerLevelPlot(ServerLevel level, ChunkPos min, ChunkPos max) {
        super(level, min, max);
        this.level = level;
    }

    /** The block entities in the plot that act on its sub-level. */
    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        for (BlockPos pos : level.blockEntityPositions()) {
            if (contains(pos) && level.getBlockEntity(pos) instanceof BlockEntitySubLevelActor actor) actors.add(actor);
        }
        return actors;
    }
}
