// Stand-in for Create: a train as plain data: its carriages, speed, navigation and owner.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.graph.TrackGraph;

import net.minecraft.network.chat.Component;

public class Train {
    public UUID id = UUID.randomUUID();
    public UUID owner;
    public Component name = Component.literal("Train");
    public List<Carriage> carriages = new ArrayList<>();
    public TrackGraph graph;
    public Navigation navigation = new Navigation();
    public TrainStatus status = new TrainStatus(this);
    public Component lastStatus;
    public double speed;
    public double targetSpeed;
    public boolean derailed;
    public boolean manualTick;
    public int carriageWaitingForChunks = -1;
    public Map<UUID, UUID> occupiedSignalBlocks = new HashMap<>();
}
