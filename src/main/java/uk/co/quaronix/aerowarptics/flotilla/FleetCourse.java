/*
 * Resolves a drive's standing course into a concrete destination for a flotilla: the level, target
 * block, planned arrival height, label, distance from the flagship and whether it changes
 * dimension. of handles two kinds of course. An anchor course is looked up in the
 * WarpAnchorRegistry and takes the anchor's dimension, position and name. Any other course uses
 * its own fix and dimension, defaulting to the current level. distanceFor then measures each
 * escort's trip against the resolved course.
 */
package uk.co.quaronix.aerowarptics.flotilla;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.warp.ArrivalHeight;
import uk.co.quaronix.aerowarptics.warp.WarpCourse;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;

/**
 * A flagship's standing course, resolved to a destination level, target, arrival height, label and
 * distance, and whether it crosses dimensions.
 */
public record FleetCourse(
        ServerLevel level,
        BlockPos target,
        int arrivalHeight,
        String label,
        double distance,
        boolean crossing
)
{

    /**
     * @return the resolved course, or {@code null} if the drive holds none or its destination is missing.
     */
    @Nullable
    public static FleetCourse of(ServerLevel here, RiftDriveBlockEntity drive, Airship flagship)
    {
        WarpCourse course = drive.standingCourse();
        if (course == null)
            return null;

        if (course.isAnchor())
        {
            // An anchor id that no longer resolves in the registry leaves no course, so of returns
            // null.
            WarpAnchor anchor = WarpAnchorRegistry.get(here).byId(course.anchorId());
            if (anchor == null)
                return null;
            // A dimension the server cannot provide also yields null.
            ServerLevel destination = here.getServer().getLevel(anchor.dimension());
            if (destination == null)
                return null;
            boolean crossing = !destination.dimension().equals(here.dimension());
            // ArrivalHeight.planned is told whether the trip stays in one dimension, along with
            // the flagship's lowest world-bound Y and the target's Y.
            int height = ArrivalHeight.planned(anchor.arrivalHeight(), course.holdAltitude(),
                    !crossing, flagship.worldBounds().minY(), anchor.pos().getY());
            return new FleetCourse(destination, anchor.pos(), height, anchor.displayName(),
                    WarpValidator.warpDistance(flagship, anchor), crossing);
        }

        BlockPos fix = course.fix();
        // A fixed course with no dimension stays in the current level, so crossing is false for
        // it.
        ServerLevel destination = course.dimension() == null
                ? here : here.getServer().getLevel(course.dimension());
        if (destination == null)
            return null;
        boolean crossing = !destination.dimension().equals(here.dimension());
        int height = ArrivalHeight.planned(course.arrivalHeight(), course.holdAltitude(),
                !crossing, flagship.worldBounds().minY(), fix.getY());
        return new FleetCourse(destination, fix, height, course.label(),
                WarpValidator.fixDistance(flagship, course), crossing);
    }

    /**
     * The distance an escort travels to its slot at arrival; a fixed configured distance when the
     * course crosses dimensions.
     */
    public double distanceFor(Airship escort, Vector3dc slotAtArrival)
    {
        // Across dimensions the escort's position is ignored and the configured distance is used
        // instead.
        if (this.crossing)
            return AWConfig.CROSS_DIMENSION_DISTANCE.get();
        // Straight-line distance from the escort's centre to its slot, so a centre at (0, 64, 0)
        // and a slot at (3, 64, 4) give 5.
        return escort.centre(new Vector3d()).distance(slotAtArrival);
    }

}
