// Stand-in for Create: where a train is driving to.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.station.GlobalStation;

public class Navigation {
    public GlobalStation destination;
    public boolean destinationBehindTrain;
}
