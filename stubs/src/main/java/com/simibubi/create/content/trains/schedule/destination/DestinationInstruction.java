// Stand-in for Create: the schedule step "travel to station", with its name filter (* is a wildcard).
package com.simibubi.create.content.trains.schedule.destination;

import java.util.regex.Pattern;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;

public class DestinationInstruction {
    private final String filter;

    public DestinationInstruction(String filter) { this.filter = filter; }

    /** The filter as a regular expression: the literal parts quoted, each * any text. */
    public String getFilterForRegex() {
        StringBuilder regex = new StringBuilder();
        for (String part : filter.split("\\*", -1)) {
            if (regex.length() > 0 || filter.startsWith("*")) regex.append(".*");
            if (!part.isEmpty()) regex.append(Pattern.quote(part));
        }
        return regex.toString();
    }

    /** Heads for a matching station on the train's own track; one only on other track can't be reached, and with
     * none at all the train reports it has no target. */
    public GlobalStation start(ScheduleRuntime runtime) {
        boolean anywhere = false;
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            for (GlobalStation station : graph.getPoints(EdgePointType.STATION)) {
                if (!station.name.matches(getFilterForRegex())) continue;
                anywhere = true;
                if (graph == runtime.train.graph) {
                    runtime.train.navigation.destination = station;
                    return station;
                }
            }
        if (anywhere) runtime.train.status.failedNavigation();
        else runtime.train.status.failedNavigationNoTarget(filter);
        return null;
    }
}
