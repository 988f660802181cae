// Stand-in for Create: a named station on the track graph.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;

public class GlobalStation extends SingleBlockEntityEdgePoint {
    public String name = "Track Station";

    public GlobalStation() { setType(EdgePointType.STATION); }
}
