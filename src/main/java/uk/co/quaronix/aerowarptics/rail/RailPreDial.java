/*
 * Asks RailTransit ahead of time when a train with a navigation destination nears a rail lane's
 * entrance. heading finds each train's leading end and unit travel direction. ahead first tests it
 * against each ready lane's near track, then against the far stub with the far heading reversed. A
 * near hit calls askAhead with true, a far hit with false.
 */
package uk.co.quaronix.aerowarptics.rail;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;

final class RailPreDial {

    /**
     * Minimum dot product between the unit heading and the inward unit normal, allowing the train
     * up to 60 degrees off the inward axis.
     */
    private static final double HEADING_INTO = 0.5;

    private RailPreDial() {
    }

    static void look(MinecraftServer server) {
        int reach = AWConfig.RAIL_PRE_DIAL_DISTANCE.get();
        // A configured distance of zero or less turns the look-ahead off.
        if (reach <= 0) return;
        RailLaneRegistry lanes = RailLaneRegistry.get(server);
        if (lanes.all().isEmpty()) return;
        // Squared so ahead compares without a square root; computed in double so a large reach
        // cannot overflow int, and a reach of 64 gives 4096.
        double reachSqr = (double) reach * reach;
        for (Train train : Create.RAILWAYS.trains.values()) {
            if (train.navigation == null || train.navigation.destination == null) continue;
            if (train.derailed || train.carriages.isEmpty() || train.graph == null) continue;
            Heading heading = heading(train);
            if (heading == null) continue;
            for (RailLane lane : lanes.all()) {
                if (!lane.ready()) continue;
                if (ahead(heading, lane.dimension(), lane.track(), lane.heading(), reachSqr)) {
                    RailTransit.askAhead(server, lane, true, train.id);
                } else if (lane.farDimension() != null && lane.farStub() != null && lane.farHeading() != null
                        && ahead(heading, lane.farDimension(), lane.farStub(), lane.farHeading().getOpposite(), reachSqr)) {
                    RailTransit.askAhead(server, lane, false, train.id);
                }
            }
        }
    }

    private record Heading(ResourceKey<Level> dimension, Vec3 front, Vec3 going) {}

    @Nullable
    private static Heading heading(Train train) {
        Carriage first = train.carriages.get(0);
        Carriage last = train.carriages.get(train.carriages.size() - 1);
        TravellingPoint frontPoint = first.getLeadingPoint();
        TravellingPoint backPoint = last.getTrailingPoint();
        if (frontPoint.node1 == null || frontPoint.node2 == null || backPoint.node1 == null
                || frontPoint.edge == null || backPoint.edge == null) return null;
        ResourceKey<Level> frontDimension = frontPoint.node1.getLocation().dimension;
        ResourceKey<Level> backDimension = backPoint.node1.getLocation().dimension;
        Vec3 front = frontPoint.getPosition(train.graph);
        Vec3 back = backPoint.getPosition(train.graph);
        // When the destination lies behind or speed is negative, the ends swap, so leading is the
        // end the train moves toward and the dimension comes from that end.
        boolean backwards = train.navigation.destinationBehindTrain || train.speed < 0;
        Vec3 leading = backwards ? back : front;
        Vec3 trailing = backwards ? front : back;
        ResourceKey<Level> dimension = backwards ? backDimension : frontDimension;
        Vec3 going = leading.subtract(trailing);
        // The end-to-end direction is used only when both ends share a dimension and sit more than
        // 0.01 blocks apart, since a squared length of 1e-4 means a length of 0.01.
        if (frontDimension.equals(backDimension) && going.lengthSqr() >= 1e-4) return new Heading(dimension, leading, going.normalize());
        // Ends in different dimensions or on top of each other: fall back to the leading edge's direction.
        Vec3 along = frontPoint.node2.getLocation().getLocation().subtract(frontPoint.node1.getLocation().getLocation());
        if (along.lengthSqr() < 1e-4) return null;
        // The fallback takes the leading carriage's edge from node1 to node2, reversed when
        // running backwards.
        return new Heading(dimension, leading, (backwards ? along.reverse() : along).normalize());
    }

    /**
     * Both tests are needed. The dot with into checks that the train faces into the entrance. The
     * positive projection of toTrack keeps only track in front, so a train already past the
     * entrance within reach is ignored.
     */
    private static boolean ahead(Heading heading, ResourceKey<Level> dimension, BlockPos track, Direction inward, double reachSqr) {
        if (!heading.dimension().equals(dimension)) return false;
        Vec3 toTrack = track.getBottomCenter().subtract(heading.front());
        if (toTrack.lengthSqr() > reachSqr) return false;
        Vec3 into = Vec3.atLowerCornerOf(inward.getNormal());
        return heading.going().dot(into) >= HEADING_INTO && toTrack.dot(heading.going()) > 0;
    }
}
