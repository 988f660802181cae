/*
 * Scripts a single Ponder scene where a detector at (1, 1, 1) drives a line of redstone running
 * east to a lamp at (4, 1, 1), with an anchor block at (3, 1, 3) where arrivals are marked. Each
 * arrival is shown as a success effect followed by a call to signal, which sets the power along
 * the whole line at once. A later call with 0 ends the pulse. Texts and controls then explain
 * range, strength and what the detector hears.
 */
package uk.co.quaronix.aerowarptics.compat.ponder.scene;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The Spatial Wave Detector's story: it listens for an arrival nearby and pulses redstone.
 */
public final class DetectorScenes {

    /** Signal strengths shown for a near and a far arrival. */
    private static final int NEAR = 15;
    /**
     * With FAR at 4, signal gives the two following blocks 3 and 2 and the lamp stays lit; a value
     * of 2 or less would leave the lamp dark.
     */
    private static final int FAR = 4;

    private DetectorScenes() {
    }

    public static void spatialWaveDetector(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("spatial_wave_detector", "Hearing an Arrival");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos detector = util.grid().at(1, 1, 1);
        BlockPos anchor = util.grid().at(3, 1, 3);
        BlockPos lamp = util.grid().at(4, 1, 1);

        scene.world().showSection(util.select().position(detector), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(80)
                .text("A Spatial Wave Detector listens for anything arriving through a rift nearby")
                .pointAt(util.vector().topOf(detector))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);

        scene.overlay().showControls(util.vector().blockSurface(detector, Direction.NORTH),
                        Pointing.DOWN, 50)
                .scroll();
        scene.idle(10);
        scene.overlay().showText(80)
                .text("Scroll on the box on any side to set how far it listens. The server may cap how far that can be")
                .pointAt(util.vector().blockSurface(detector, Direction.NORTH))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);

        // Reveals the line from x 2 to x 4: the two blocks that carry power and the lamp at its
        // end.
        scene.world().showSection(util.select().fromTo(2, 1, 1, 4, 1, 1), Direction.WEST);
        scene.idle(10);
        scene.world().showSection(util.select().position(anchor), Direction.DOWN);
        scene.idle(20);
        // The effect plays one block above the anchor, where the arrival is marked.
        scene.effects().indicateSuccess(anchor.above());
        // NEAR sets the line to 15, 14 and 13 with the lamp on; thirty ticks later signal(0)
        // clears it while the text is still showing.
        signal(scene, util, NEAR);
        scene.overlay().showText(90)
                .text("When a ship finishes a warp, or anyone steps out of a Rift Gate within range, it gives off a pulse of redstone")
                .pointAt(util.vector().centerOf(lamp))
                .colored(PonderPalette.GREEN)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(30);
        signal(scene, util, 0);
        scene.idle(70);

        // (4, 2, 4) lies farther from the detector than the anchor, which the weaker FAR signal
        // reflects; only the effect plays there, and no block is placed.
        BlockPos far = util.grid().at(4, 2, 4);
        scene.effects().indicateSuccess(far);
        signal(scene, util, FAR);
        scene.overlay().showText(90)
                .text("The closer the arrival, the stronger the signal. Right beside it gives 15, and the very edge of its range gives 1")
                .pointAt(util.vector().centerOf(util.grid().at(2, 1, 1)))
                .colored(PonderPalette.BLUE)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(30);
        signal(scene, util, 0);
        scene.idle(70);

        scene.overlay().showText(90)
                .text("A ship is measured from its nearest part, not its middle. If a long hull's bow comes out beside the detector, the ship counts as arriving beside it")
                .pointAt(util.vector().topOf(anchor))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        scene.overlay().showText(80)
                .text("It only hears arrivals, never departures. Another arrival during a pulse restarts the pulse")
                .pointAt(util.vector().topOf(detector))
                .colored(PonderPalette.MEDIUM)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);

        scene.overlay().showText(80)
                .text("It works aboard an airship too, and hears its own ship arrive at full strength")
                .pointAt(util.vector().topOf(detector))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);
    }

    /** Sets the detector's power, the dust after it, and the lamp at the end of the line. */
    private static void signal(SceneBuilder scene, SceneBuildingUtil util, int power) {
        // The block after the detector gets one less than power and the next one two less, clamped
        // at 0, like redstone losing one per block. Power 1 leaves both at 0, and the lamp lights
        // only when second is above 0, that is from power 3 up.
        int first = Math.max(0, power - 1);
        int second = Math.max(0, power - 2);
        // Positions are written out here rather than passed in, so they must match the detector
        // and lamp positions in spatialWaveDetector and the section revealed there.
        scene.world().modifyBlock(util.grid().at(1, 1, 1),
                state -> state.setValue(BlockStateProperties.POWER, power), false);
        scene.world().modifyBlock(util.grid().at(2, 1, 1),
                state -> state.setValue(BlockStateProperties.POWER, first), false);
        scene.world().modifyBlock(util.grid().at(3, 1, 1),
                state -> state.setValue(BlockStateProperties.POWER, second), false);
        scene.world().modifyBlock(util.grid().at(4, 1, 1),
                state -> state.setValue(BlockStateProperties.LIT, second > 0), false);
        // The redstone flash plays only when a pulse starts, not when it is cleared with 0.
        if (power > 0) {
            scene.effects().indicateRedstone(util.grid().at(1, 1, 1));
        }
    }
}
