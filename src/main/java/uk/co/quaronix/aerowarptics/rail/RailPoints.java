/*
 * Keeps track edge points owned by block entities registered on their Create track graphs, and
 * picks the server level that matches a point's dimension. tick drives the repair. disturbed arms
 * a short countdown in the shared static field settle, and the sweep runs when it ends. Otherwise
 * a sweep runs every SWEEP_INTERVAL ticks. A sweep gathers graph node positions per dimension and
 * visits the loaded chunks near them. It invalidates any block entity's edge point that is missing
 * from the graph that entity resolves to.
 */
package uk.co.quaronix.aerowarptics.rail;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.trace.Trace;

public final class RailPoints {

    /**
     * Horizontal reach in blocks around each track node; chunksAround needs it to be no larger
     * than the 16-block chunk width, or its samples would skip chunks.
     */
    static final int REACH = 4;

    private static final int SETTLE_TICKS = 2;
    private static final int SWEEP_INTERVAL = 100;

    private static int settle;

    private RailPoints() {
    }

    /**
     * Returns given unchanged unless it is a server level and point is non-null. It also returns
     * given when the wanted dimension is null, is already given's dimension, or is unknown to the
     * server. Any runtime exception during the lookup also falls back to given.
     */
    public static LevelAccessor levelFor(@Nullable LevelAccessor given, @Nullable TrackEdgePoint point, @Nullable TrackNodeLocation removed) {
        try {
            if (!(given instanceof ServerLevel level) || point == null) return given;
            // The point's own block entity dimension wins over the removed node's dimension.
            ResourceKey<Level> own = point instanceof SingleBlockEntityEdgePoint single
                    ? single.getBlockEntityDimension()
                    : null;
            ResourceKey<Level> wanted = dimensionFor(own, removed == null ? null : removed.getDimension());
            if (wanted == null || wanted.equals(level.dimension())) return given;
            ServerLevel there = level.getServer().getLevel(wanted);
            return there == null ? given : there;
        } catch (RuntimeException ignored) {
            return given;
        }
    }

    @Nullable
    static <T> T dimensionFor(@Nullable T pointsOwn, @Nullable T nodes) {
        return pointsOwn != null ? pointsOwn : nodes;
    }

    /**
     * Restarts the countdown, so repeated calls within SETTLE_TICKS push the triggered sweep back
     * instead of queuing more sweeps.
     */
    public static void disturbed() {
        settle = SETTLE_TICKS;
    }

    static void tick(MinecraftServer server, long now) {
        // The countdown only moves while positive. After disturbed sets 2, the next call leaves 1
        // and the one after reaches 0 and sweeps. It then returns, so that tick skips the interval
        // sweep.
        if (settle > 0 && --settle == 0) {
            sweep(server, "a lane changed the graph");
            return;
        }
        if (now % SWEEP_INTERVAL == 0) sweep(server, "a standing sweep");
    }

    /**
     * Floors every node of every track network to a block position, grouped by dimension; nodes
     * sharing a block collapse to one entry.
     */
    private static Map<ResourceKey<Level>, Set<BlockPos>> everyGraph() {
        Map<ResourceKey<Level>, Set<BlockPos>> track = new HashMap<>();
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            for (TrackNodeLocation node : graph.getNodes()) {
                track.computeIfAbsent(node.getDimension(), key -> new LinkedHashSet<>())
                        .add(BlockPos.containing(node.getLocation()));
            }
        }
        return track;
    }

    private static void sweep(MinecraftServer server, String why) {
        Map<ResourceKey<Level>, Set<BlockPos>> track = everyGraph();
        int repaired = 0;
        for (Map.Entry<ResourceKey<Level>, Set<BlockPos>> entry : track.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            if (level == null) continue;
            // getChunkNow yields null for chunks not loaded, so a sweep never loads chunks.
            for (ChunkPos at : chunksAround(entry.getValue())) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(at.x, at.z);
                if (chunk == null) continue;
                // Iterates a copy so changes to the chunk's block entities during reattach cannot
                // disturb the loop.
                for (BlockEntity standing : List.copyOf(chunk.getBlockEntities().values())) {
                    if (reattach(level, standing)) repaired++;
                }
            }
        }
        if (repaired > 0) Trace.log("rail", "put {} edge point(s) back on the graph after {}", repaired, why);
    }

    // Chunks holding any block within REACH blocks of a track node, horizontally.
    static Set<ChunkPos> chunksAround(Collection<BlockPos> tracks) {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        // Offsets of -REACH, 0 and +REACH on each axis give nine samples per node. For a node at
        // x=14, z=3 the samples take x of 10, 14, 18 and z of -1, 3, 7. That touches chunk columns
        // x 0 and 1 with z -1 and 0.
        for (BlockPos track : tracks) {
            for (int x = -REACH; x <= REACH; x += REACH) {
                for (int z = -REACH; z <= REACH; z += REACH) {
                    chunks.add(new ChunkPos(track.offset(x, 0, z)));
                }
            }
        }
        return chunks;
    }

    /**
     * Returns true only when it invalidates a point. If the graph holds this exact object, nothing
     * happens. If it holds a different point under the same id, that is reported keyed by block
     * position and left alone. Only when nothing is found is the point invalidated.
     */
    private static boolean reattach(ServerLevel level, BlockEntity standing) {
        if (!(standing instanceof SmartBlockEntity smart)) return false;
        TrackTargetingBehaviour<?> behaviour = smart.getBehaviour(TrackTargetingBehaviour.TYPE);
        if (behaviour == null) return false;
        TrackEdgePoint point = behaviour.getEdgePoint();
        if (point == null) return false;
        TrackGraphLocation where = behaviour.determineGraphLocation();
        if (where == null || where.graph == null) return false;
        TrackEdgePoint on = pointOn(where.graph, point);
        if (on == point) return false;
        if (on != null) {
            Trace.changed("rail-point:" + standing.getBlockPos(), "rail",
                    "the point at {} is answered for by another of the same id on graph {}", Trace.pos(standing.getBlockPos()),
                    where.graph.id);
            return false;
        }
        point.invalidate(level);
        Trace.log("rail", "put the {} at {} back on graph {}", name(point), Trace.pos(standing.getBlockPos()), where.graph.id);
        return true;
    }

    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static TrackEdgePoint pointOn(TrackGraph graph, TrackEdgePoint point) {
        EdgePointType type = point.getType();
        return type == null ? null : graph.getPoint(type, point.getId());
    }

    private static String name(TrackEdgePoint point) {
        EdgePointType<?> type = point.getType();
        return type == null ? "point" : type.getId().getPath();
    }
}
