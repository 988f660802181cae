// Stand-in for Sable: the sub-levels of one level, with the plot grid they live in.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class SubLevelContainer {
    /** The plot grid starts at this chunk on both axes; every chunk at or past it is plot space. */
    public static final int PLOT_GRID_ORIGIN = 1 << 20;

    protected final List<SubLevelObserver> observers = new ArrayList<>();

    /** The server level's container, made (and announced) the first time it is asked for. */
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return ServerSubLevelContainer.of(level);
    }

    /** The client level's container, following the server's; null without a server. */
    @Nullable
    public static ClientSubLevelContainer getContainer(net.minecraft.client.multiplayer.ClientLevel level) {
        return ClientSubLevelContainer.of(level);
    }

    @Nullable
    public static SubLevelContainer getContainer(Level level) {
        if (level instanceof net.minecraft.client.multiplayer.ClientLevel client) return getContainer(client);
        return level instanceof ServerLevel server ? getContainer(server) : null;
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    @Nullable
    public abstract SubLevel getSubLevel(UUID id);

    public abstract Collection<? extends SubLevel> getAllSubLevels();

    /** Whether a chunk lies in the plot grid. */
    public boolean inPlotGrid(int chunkX, int chunkZ) {
        return chunkX >= PLOT_GRID_ORIGIN && chunkZ >= PLOT_GRID_ORIGIN;
    }

    /** The live sub-level whose plot holds this block, if any. */
    @Nullable
    public SubLevel getContaining(BlockPos pos) {
        if (!inPlotGrid(pos.getX() >> 4, pos.getZ() >> 4)) return null;
        for (SubLevel sub : getAllSubLevels()) {
            if (!sub.isRemoved() && sub.getPlot().contains(pos)) return sub;
        }
        return null;
    }
}
