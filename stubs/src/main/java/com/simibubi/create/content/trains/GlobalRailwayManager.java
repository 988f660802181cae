// Stand-in for Create: every train and every track graph on the server.
package com.simibubi.create.content.trains;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackPropagator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class GlobalRailwayManager {
    public final Map<UUID, Train> trains = new HashMap<>();
    public final Map<UUID, TrackGraph> trackNetworks = new HashMap<>();

    /** Rebuilds the graph from the track standing in the world, so a graph whose track no longer joins up splits. */
    public void updateSplitGraph(LevelAccessor level, TrackGraph graph) {
        if (!(level instanceof ServerLevel server)) return;
        List<TrackNodeLocation> nodes = new ArrayList<>(graph.getNodes());
        trackNetworks.remove(graph.id);
        Set<TrackNodeLocation> covered = new HashSet<>();
        for (TrackNodeLocation node : nodes) {
            if (covered.contains(node)) continue;
            ServerLevel there = server.getServer().getLevel(node.dimension);
            if (there == null) continue;
            BlockPos pos = BlockPos.containing(node.getLocation().add(0, 0.25, 0));
            TrackGraph rebuilt = TrackPropagator.onRailAdded(there, pos, there.getBlockState(pos));
            if (rebuilt != null) covered.addAll(rebuilt.getNodes());
        }
    }
}
