// Stand-in for Create: a train's running schedule.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.content.trains.entity.Train;

public class ScheduleRuntime {
    public Train train;

    public ScheduleRuntime(Train train) { this.train = train; }
}
