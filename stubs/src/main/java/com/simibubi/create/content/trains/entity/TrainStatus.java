// Stand-in for Create: what a train tells its owner about its schedule.
package com.simibubi.create.content.trains.entity;

import net.minecraft.network.chat.Component;

public class TrainStatus {
    private final Train train;

    public TrainStatus(Train train) { this.train = train; }

    public void failedNavigation() { train.lastStatus = Component.literal("Navigation failed"); }
    public void failedNavigationNoTarget(String filter) { train.lastStatus = Component.literal("No station matches " + filter); }
}
