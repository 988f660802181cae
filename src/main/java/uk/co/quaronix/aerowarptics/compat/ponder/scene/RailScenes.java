/*
 * Scripts one Ponder scene of a rift gate standing in the plane z = 4 on a seven-by-seven plate,
 * with track running up to it along x = 3 and blocks behind it. Small helpers derive every
 * selection from PLANE and LANE_X, and stage rewrites the STAGE property on the opening's blocks.
 * The scene reveals the frame, the rear blocks and the lane, and explains the railhead in texts.
 * It then fills the opening with rift portal blocks and opens it, and later closes and hides it.
 */
package uk.co.quaronix.aerowarptics.compat.ponder.scene;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import uk.co.quaronix.aerowarptics.gate.RiftPortalBlock;
import uk.co.quaronix.aerowarptics.gate.RiftPortalStage;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;

/**
 * The Create-integration story: track run into a rift gate's bottom row makes it a railhead,
 * and trains dial the gate as they reach it.
 */
public final class RailScenes {

    /** The gate plane, at z 4. */
    private static final int PLANE = 4;
    /** The centre lane, through the opening and its bottom-row track. */
    private static final int LANE_X = 3;

    private RailScenes() {
    }

    /**
     * The five-by-five square spanning x 1 to 5 and y 1 to 5 in the gate plane, minus the
     * three-by-three hollow, leaves a 16-block frame.
     */
    private static Selection ring(SceneBuildingUtil util) {
        return util.select().fromTo(1, 1, PLANE, 5, 5, PLANE)
                .substract(util.select().fromTo(2, 2, PLANE, 4, 4, PLANE));
    }

    private static Selection opening(SceneBuildingUtil util) {
        // The frame's hollow, x 2 to 4 and y 2 to 4; the top y is taken from PLANE, so changing
        // PLANE also changes the opening's height.
        return util.select().fromTo(2, 2, PLANE, 4, PLANE, PLANE);
    }

    private static Selection bottomRow(SceneBuildingUtil util) {
        // Only the opening's lowest row, at y 2, the height the lane's track reaches.
        return util.select().fromTo(2, 2, PLANE, 4, 2, PLANE);
    }

    /** The track and the blocks under it, up to the gate. */
    private static Selection lane(SceneBuildingUtil util) {
        // Runs along x 3 from z 0 to z 3, one short of the gate plane, at y 1 and 2, so the track
        // ends right against the opening's bottom row.
        return util.select().fromTo(LANE_X, 1, 0, LANE_X, 2, PLANE - 1);
    }

    private static Selection power(SceneBuildingUtil util) {
        // Two blocks at y 1 behind the gate, at z 5 and 6, on the side away from the lane.
        return util.select().fromTo(LANE_X, 1, PLANE + 1, LANE_X, 1, PLANE + 2);
    }

    /**
     * Only blocks whose state has STAGE are changed and others are returned as they are, so the
     * call leaves the opening untouched before it is filled with portal blocks.
     */
    private static void stage(SceneBuilder scene, SceneBuildingUtil util, RiftPortalStage to) {
        scene.world().modifyBlocks(opening(util),
                state -> state.hasProperty(RiftPortalBlock.STAGE)
                        ? state.setValue(RiftPortalBlock.STAGE, to)
                        : state,
                false);
    }

    public static void trains(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("rift_gate_rail", "Trains through a Rift Gate");
        scene.configureBasePlate(0, 0, 7);
        scene.showBasePlate();
        scene.idle(10);

        // The controller sits in the middle of the frame's bottom row, directly under the opening
        // and in line with the lane.
        BlockPos controller = util.grid().at(3, 1, PLANE);
        // Its south face looks toward z 5 and 6, where the rear blocks stand; the dial hint and
        // several texts point here.
        Vec3 face = util.vector().blockSurface(controller, Direction.SOUTH);
        Vec3 middle = util.vector().centerOf(util.grid().at(3, 3, PLANE));
        Vec3 laneCell = util.vector().centerOf(util.grid().at(LANE_X, 2, PLANE));
        // the top of the track just in front of the gate
        Vec3 rails = util.vector().topOf(util.grid().at(LANE_X, 2, PLANE - 1));

        scene.world().showSection(ring(util), Direction.DOWN);
        scene.idle(15);
        scene.world().showSection(power(util), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(lane(util), Direction.DOWN);
        scene.idle(20);

        scene.overlay().showText(90)
                .text("Create track run into a Rift Gate becomes its railhead: the way trains go in, and the way they come out")
                .pointAt(rails)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        // Pointing.RIGHT places the right-click hint beside the controller's south face.
        scene.overlay().showControls(face, Pointing.RIGHT, 50).rightClick();
        scene.idle(10);
        scene.overlay().showText(90)
                .text("Name a station beyond any gate in a train's schedule and the gates it needs are linked as it goes. "
                        + "A train driven by hand goes to the dial's Set Route")
                .pointAt(face)
                .colored(PonderPalette.OUTPUT)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        scene.overlay().showText(90)
                .text("A route may cross into another dimension. Trains go there, though anyone on foot is turned back")
                .pointAt(middle)
                .colored(PonderPalette.BLUE)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        // outline the bottom row of the opening, where the track has to run in
        scene.overlay().showOutline(PonderPalette.GREEN, "bottom_row", bottomRow(util), 90);
        scene.idle(10);
        scene.overlay().showText(90)
                .text("The track has to run straight into the bottom row of the opening. Laid along the gate, or higher up, it is refused")
                .pointAt(laneCell)
                .colored(PonderPalette.GREEN)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        scene.overlay().showText(90)
                .text("A train comes out of the far gate on that gate's own railhead, so run track into every gate a train should reach")
                .pointAt(middle)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        // fill the opening with the pane and open it; it is closed again further on
        scene.world().setBlocks(opening(util), AWBlocks.RIFT_PORTAL.get()
                        .defaultBlockState().setValue(RiftPortalBlock.AXIS, Direction.Axis.X),
                true);
        // The pane blocks are set with AXIS X so they lie along the gate plane, and they are
        // revealed only after they are placed. They keep their default STAGE until stage switches
        // them to OPEN twenty-five ticks later.
        scene.world().showSection(opening(util), Direction.DOWN);
        scene.idle(25);
        stage(scene, util, RiftPortalStage.OPEN);
        scene.idle(20);

        scene.overlay().showText(90)
                .text("A train that reaches a shut gate waits at the pane while the gate dials for it, needing rotation and essence")
                .pointAt(laneCell)
                .colored(PonderPalette.FAST)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        scene.overlay().showText(90)
                .text("That train pays the dial. One that finds the gate already open pays nothing, since only the gate's opener pays")
                .pointAt(face)
                .colored(PonderPalette.GREEN)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        scene.overlay().showText(90)
                .text("A scheduled train asks the gate to dial while it is still on its way, so it rarely has to stop at all")
                .pointAt(rails)
                .colored(PonderPalette.MEDIUM)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        // CLOSING is set twenty ticks before the pane is hidden, so the closing look shows briefly
        // before the blocks leave.
        stage(scene, util, RiftPortalStage.CLOSING);
        scene.idle(20);
        scene.world().hideSection(opening(util), Direction.UP);
        scene.idle(15);

        scene.overlay().showText(90)
                .text("The gate shuts itself once the last carriage is through, unless a player opened it. Its track stays where it is")
                .pointAt(middle)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        scene.overlay().showText(80)
                .text("A redstone signal on the controller holds trains back, so a gate hung up by hand is not opened by the next train")
                .pointAt(face)
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);
    }
}
