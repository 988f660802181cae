// Stand-in for Create: joins the track standing in the world into a graph: a node at each end of a straight run,
// and an edge through each bound portal pair into the other dimension. Graphs it touches are merged into the new one.
package com.simibubi.create.content.trains.track;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class TrackPropagator {
    private TrackPropagator() {
    }

    private record Track(ServerLevel level, BlockPos pos) {
    }

    /** Returns the graph the track at {@code pos} now belongs to, or null when there is no track there. */
    public static TrackGraph onRailAdded(LevelAccessor accessor, BlockPos pos, BlockState state) {
        if (!(accessor instanceof ServerLevel start) || !(state.getBlock() instanceof TrackBlock)) return null;
        // Walk every track joined to this one, through bound portal ends too.
        Map<Track, List<Track>> joined = new HashMap<>();
        Deque<Track> open = new ArrayDeque<>(List.of(new Track(start, pos.immutable())));
        while (!open.isEmpty()) {
            Track track = open.poll();
            if (joined.containsKey(track)) continue;
            List<Track> next = neighbours(track);
            joined.put(track, next);
            open.addAll(next);
        }
        TrackGraph graph = new TrackGraph();
        Set<TrackGraph> merged = new HashSet<>();
        Map<Track, TrackNode> nodes = new HashMap<>();
        for (Map.Entry<Track, List<Track>> entry : joined.entrySet()) {
            // Ends of runs (fewer than two neighbours in the same level) and portal ends are nodes.
            long sameLevel = entry.getValue().stream().filter(t -> t.level() == entry.getKey().level()).count();
            if (sameLevel >= 2) continue;
            TrackNodeLocation at = location(entry.getKey());
            for (TrackGraph old : Create.RAILWAYS.trackNetworks.values()) if (old.locateNode(at) != null) merged.add(old);
            nodes.put(entry.getKey(), graph.addNode(at));
        }
        // Each node is joined to the node its run leads to, and a portal end to its partner.
        for (Map.Entry<Track, TrackNode> entry : nodes.entrySet()) {
            for (Track first : joined.get(entry.getKey())) {
                Track previous = entry.getKey();
                Track walk = first;
                while (!nodes.containsKey(walk)) {
                    Track from = previous;
                    previous = walk;
                    walk = joined.get(walk).stream().filter(t -> !t.equals(from)).findFirst().orElse(null);
                    if (walk == null) break;
                }
                if (walk != null && !walk.equals(entry.getKey())) graph.connect(entry.getValue(), nodes.get(walk));
            }
        }
        for (TrackGraph old : merged) Create.RAILWAYS.trackNetworks.remove(old.id);
        if (!merged.isEmpty()) graph.id = merged.iterator().next().id;
        Create.RAILWAYS.trackNetworks.put(graph.id, graph);
        return graph;
    }

    private static TrackNodeLocation location(Track track) {
        return new TrackNodeLocation(Vec3.atBottomCenterOf(track.pos()), track.level().dimension());
    }

    /** The tracks this one connects to: along its axis in its level, and through its binding. */
    private static List<Track> neighbours(Track track) {
        List<Track> out = new ArrayList<>();
        BlockState state = track.level().getBlockState(track.pos());
        if (!(state.getBlock() instanceof TrackBlock)) return out;
        TrackShape shape = state.getValue(TrackBlock.SHAPE);
        for (Direction side : Direction.values()) {
            if (side.getAxis() != shape.axis() || side == shape.portalFacing()) continue;
            BlockPos next = track.pos().relative(side);
            BlockState there = track.level().getBlockState(next);
            if (there.getBlock() instanceof TrackBlock && there.getValue(TrackBlock.SHAPE).axis() == shape.axis())
                out.add(new Track(track.level(), next));
        }
        if (shape.isPortal() && track.level().getBlockEntity(track.pos()) instanceof TrackBlockEntity be && be.boundLocation != null) {
            ServerLevel other = track.level().getServer().getLevel(be.boundLocation.getFirst());
            if (other != null && other.getBlockState(be.boundLocation.getSecond()).getBlock() instanceof TrackBlock)
                out.add(new Track(other, be.boundLocation.getSecond()));
        }
        return out;
    }
}
