// Stand-in for Sable: a server level's sub-levels: assembly into plots, force-load tickets, observers.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class ServerSubLevelContainer extends SubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new IdentityHashMap<>();
    /** Each plot is 2^LOG_PLOT_SIZE chunks a side. */
    private static final int LOG_PLOT_SIZE = 4;
    /** The grid is 2^LOG_SIDE_LENGTH plots a side. */
    private static final int LOG_SIDE_LENGTH = 6;

    private final ServerLevel level;
    private final Map<UUID, ServerSubLevel> subLevels = new LinkedHashMap<>();
    private final Map<UUID, Tickets> tickets = new LinkedHashMap<>();
    /** The plot slots in use, row by row. */
    private final BitSet occupancy = new BitSet();

    /** The tickets standing on one sub-level. */
    public record Tickets(Set<SubLevelLoadingTicket<?>> tickets) {
    }

    private ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
        // Plot chunks hold only what was put there: no generated ground.
        Function<BlockPos, BlockState> ground = level.terrain;
        if (ground != null) level.terrain = pos -> inPlotGrid(pos.getX() >> 4, pos.getZ() >> 4) ? null : ground.apply(pos);
    }

    static ServerSubLevelContainer of(ServerLevel level) {
        ServerSubLevelContainer container = CONTAINERS.get(level);
        if (container == null) {
            container = new ServerSubLevelContainer(level);
            CONTAINERS.put(level, container);
            NeoForge.EVENT_BUS.post(new ForgeSableSubLevelContainerReadyEvent(level, container));
        }
        return container;
    }

    /** The containers made so far, for the game loop. */
    public static Collection<ServerSubLevelContainer> all() {
        return List.copyOf(CONTAINERS.values());
    }

    public ServerLevel getLevel() { return level; }

    public int getLogPlotSize() { return LOG_PLOT_SIZE; }

    public int getLogSideLength() { return LOG_SIDE_LENGTH; }

    public BitSet getOccupancy() { return (BitSet) occupancy.clone(); }

    @Override
    @Nullable
    public ServerSubLevel getSubLevel(UUID id) { return subLevels.get(id); }

    @Override
    public Collection<ServerSubLevel> getAllSubLevels() { return List.copyOf(subLevels.values()); }

    /** @return true only when the ticket was not already there */
    public <T> boolean addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T key) {
        return tickets.computeIfAbsent(subLevel.getUniqueId(), id -> new Tickets(new LinkedHashSet<>()))
                .tickets().add(new SubLevelLoadingTicket<>(type, key));
    }

    /** @return true only when such a ticket was there */
    public <T> boolean removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T key) {
        Tickets on = tickets.get(subLevel.getUniqueId());
        boolean removed = on != null && on.tickets().remove(new SubLevelLoadingTicket<>(type, key));
        if (on != null && on.tickets().isEmpty()) tickets.remove(subLevel.getUniqueId());
        return removed;
    }

    public Map<UUID, Tickets> getAllTickets() { return Map.copyOf(tickets); }

    /**
     * The blocks in the box (corners inclusive) become a new sub-level: moved, with their states and block
     * entities' data, into a fresh plot, and posed where they stood. Null when the box holds no block.
     */
    @Nullable
    public ServerSubLevel assemble(BlockPos a, BlockPos b, @Nullable String name) {
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        List<BlockPos> taken = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            if (!level.getBlockState(p).isAir()) taken.add(p.immutable());
        }
        int slot = occupancy.nextClearBit(0);
        if (taken.isEmpty() || slot >= 1 << 2 * LOG_SIDE_LENGTH) return null;
        occupancy.set(slot);
        int size = 1 << LOG_PLOT_SIZE;
        ChunkPos plotMin = new ChunkPos(PLOT_GRID_ORIGIN + (slot & ((1 << LOG_SIDE_LENGTH) - 1)) * size,
                PLOT_GRID_ORIGIN + (slot >> LOG_SIDE_LENGTH) * size);
        ChunkPos plotMax = new ChunkPos(plotMin.x + size - 1, plotMin.z + size - 1);
        // The box's centre lands in the middle of the plot.
        int dx = plotMin.x * 16 + size * 8 - Math.floorDiv(min.getX() + max.getX(), 2);
        int dz = plotMin.z * 16 + size * 8 - Math.floorDiv(min.getZ() + max.getZ(), 2);
        Map<BlockPos, CompoundTag> data = new LinkedHashMap<>();
        for (BlockPos p : taken) {
            BlockEntity be = level.getBlockEntity(p);
            if (be != null) {
                data.put(p, be.saveWithoutMetadata(level.registryAccess()));
                level.removeBlockEntity(p);
            }
        }
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        for (BlockPos p : taken) {
            BlockPos to = p.offset(dx, 0, dz);
            level.setBlock(to, level.getBlockState(p), flags);
            BlockEntity be = level.getBlockEntity(to);
            if (be != null && data.containsKey(p)) be.loadWithComponents(data.get(p), level.registryAccess());
        }
        for (BlockPos p : taken) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), flags | Block.UPDATE_MOVE_BY_PISTON);
        }
        ServerSubLevel sub = new ServerSubLevel(level, UUID.randomUUID(), new ServerLevelPlot(level, plotMin, plotMax));
        sub.setName(name);
        double cx = (min.getX() + max.getX() + 1) / 2.0, cy = (min.getY() + max.getY() + 1) / 2.0, cz = (min.getZ() + max.getZ() + 1) / 2.0;
        sub.logicalPose().position().set(cx, cy, cz);
        sub.logicalPose().rotationPoint().set(cx + dx, cy, cz + dz);
        subLevels.put(sub.getUniqueId(), sub);
        SubLevelPhysicsSystem.get(level).getPipeline().add(sub);
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelAdded(sub);
        return sub;
    }

    /**
     * A sub-level of another level taken in whole: its plot's blocks, with their block entities' data, copied
     * into a fresh plot here at the same place in the plot, keeping its id, name and attitude, and posed at
     * {@code position}. Null when no plot slot is free. The sub-level it came from is left as it was.
     */
    @Nullable
    public ServerSubLevel takeIn(ServerSubLevel from, org.joml.Vector3dc position) {
        int slot = occupancy.nextClearBit(0);
        if (slot >= 1 << 2 * LOG_SIDE_LENGTH) return null;
        occupancy.set(slot);
        int size = 1 << LOG_PLOT_SIZE;
        ChunkPos plotMin = new ChunkPos(PLOT_GRID_ORIGIN + (slot & ((1 << LOG_SIDE_LENGTH) - 1)) * size,
                PLOT_GRID_ORIGIN + (slot >> LOG_SIDE_LENGTH) * size);
        ChunkPos plotMax = new ChunkPos(plotMin.x + size - 1, plotMin.z + size - 1);
        int dx = (plotMin.x - from.getPlot().getChunkMin().x) * 16;
        int dz = (plotMin.z - from.getPlot().getChunkMin().z) * 16;
        ServerLevel source = from.getLevel();
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        for (Map.Entry<BlockPos, BlockState> e : Map.copyOf(source.blocksView()).entrySet()) {
            if (e.getValue().isAir() || !from.getPlot().contains(e.getKey())) continue;
            BlockPos to = e.getKey().offset(dx, 0, dz);
            level.setBlock(to, e.getValue(), flags);
            BlockEntity be = source.getBlockEntity(e.getKey());
            BlockEntity copy = level.getBlockEntity(to);
            if (be != null && copy != null) copy.loadWithComponents(be.saveWithoutMetadata(source.registryAccess()), level.registryAccess());
        }
        ServerSubLevel sub = new ServerSubLevel(level, from.getUniqueId(), new ServerLevelPlot(level, plotMin, plotMax));
        sub.setName(from.getName());
        sub.logicalPose().position().set(position);
        sub.logicalPose().orientation().set(from.logicalPose().orientation());
        sub.logicalPose().rotationPoint().set(from.logicalPose().rotationPoint()).add(dx, 0, dz);
        subLevels.put(sub.getUniqueId(), sub);
        SubLevelPhysicsSystem.get(level).getPipeline().add(sub);
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelAdded(sub);
        return sub;
    }

    /**
     * The sub-level leaves the container, its tickets with it. Removed for good, its plot is cleared
     * and its slot freed; unloaded, its blocks stay in the plot.
     */
    public void removeSubLevel(ServerSubLevel sub, SubLevelRemovalReason reason) {
        if (subLevels.remove(sub.getUniqueId()) == null) return;
        sub.markRemoved();
        if (reason == SubLevelRemovalReason.REMOVED) {
            for (BlockPos p : List.copyOf(level.blocksView().keySet())) {
                if (sub.getPlot().contains(p)) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            ChunkPos min = sub.getPlot().getChunkMin();
            occupancy.clear(((min.x - PLOT_GRID_ORIGIN) >> LOG_PLOT_SIZE) + ((min.z - PLOT_GRID_ORIGIN) >> LOG_PLOT_SIZE << LOG_SIDE_LENGTH));
        }
        tickets.remove(sub.getUniqueId());
        SubLevelPhysicsSystem.get(level).getPipeline().remove(sub);
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelRemoved(sub, reason);
    }
}
