/*
 * Builds the Ponder scene for the Rift Sunderer as one linear script on a single SceneBuilder. The
 * frame ring appears first, then the Sunderer, then its shaft with the block shown as charged.
 * Firing is only a redstone indicator, and the burst is shown by destroying the Sunderer and four
 * frame blocks. Each idle after a text runs ten ticks past that text's duration, so one text box
 * closes before the next opens.
 */
package uk.co.quaronix.aerowarptics.compat.ponder.scene;

import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import uk.co.quaronix.aerowarptics.sunderer.RiftSundererBlock;

/**
 * Ponder scene for the Rift Sunderer: the frame it needs, the charge, the firing,
 * and the fissure it leaves behind.
 */
public final class SundererScenes {

    /**
     * Only the static scene method is used, so the class is never instantiated.
     */
    private SundererScenes() {}

    public static void sunderer(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("rift_sunderer", "Tearing a Fissure Open");
        // The 6x6 plate starts at the origin, so the ring, which spans x 0 to 4 and y 1 to 5 at z
        // 2, fits on it with a block to spare.
        scene.configureBasePlate(0, 0, 6);
        scene.showBasePlate();
        scene.idle(10);

        // 6x6 base plate, a 5x5 frame ring standing on end.
        BlockPos sunderer = util.grid().at(2, 1, 2);
        // The middle of the ring on both axes, with x 2 midway between 0 and 4 and y 3 midway
        // between 1 and 5, so text points into the opening.
        BlockPos centre = util.grid().at(2, 3, 2);

        // This selects the whole 5x5 slab, air included, and the Sunderer at (2,1,2) sits in the
        // middle of its bottom edge.
        Selection ring = util.select().fromTo(0, 1, 2, 4, 5, 2);

        // The frame goes up first, without the Sunderer's place in it.
        scene.world().showSection(ring.substract(util.select().position(sunderer)), Direction.DOWN);
        scene.idle(15);

        scene.overlay().showText(90)
                .text("Build a closed ring of Rift Gate Frame standing on end, as for a Rift Gate. The opening may be three to seven blocks across")
                .pointAt(util.vector().centerOf(centre))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        scene.world().showSection(util.select().position(sunderer), Direction.DOWN);
        scene.idle(15);

        scene.overlay().showText(90)
                .text("Set a Rift Sunderer in the ring where a gate's controller would go, facing out. Its one shaft is on its back")
                .pointAt(util.vector().blockSurface(sunderer, Direction.SOUTH))
                .colored(PonderPalette.OUTPUT)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        // Show the shaft behind it and light it up as charged.
        scene.world().showSection(util.select().fromTo(2, 1, 0, 2, 1, 1), Direction.SOUTH);
        scene.world().modifyBlock(sunderer,
                s -> s.setValue(RiftSundererBlock.CHARGE, 3), false);
        scene.idle(10);

        scene.overlay().showText(90)
                .text("Fill it with four buckets of Rift Essence and turn it at 128 RPM or more. It lights as it fills")
                .pointAt(util.vector().blockSurface(sunderer, Direction.SOUTH))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        // A redstone signal fires it.
        scene.effects().indicateRedstone(sunderer);
        // Nothing in the world changes at the moment of firing; the indicator and the text alone
        // show it.
        scene.overlay().showText(100)
                .text("A redstone signal fires it. A point searches the ring for a far side and finds none. A third of the frame lifts out and orbits a black seed, and is swallowed. Keep it turning and stand clear")
                .pointAt(util.vector().centerOf(centre))
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(110);

        // The burst: the Sunderer and part of the frame are gone.
        scene.world().destroyBlock(sunderer);
        // Three blocks at the top-left corner plus one on the right side leave visible gaps in the
        // frame after the burst.
        scene.world().destroyBlock(util.grid().at(0, 4, 2));
        scene.world().destroyBlock(util.grid().at(0, 5, 2));
        scene.world().destroyBlock(util.grid().at(1, 5, 2));
        scene.world().destroyBlock(util.grid().at(4, 2, 2));

        scene.idle(20);

        scene.overlay().showText(100)
                .text("The seed implodes. The Sunderer is used up, and a Rift Fissure hangs where the opening was. Everyone sees it born; after that, only Rift Goggles show it")
                .pointAt(util.vector().centerOf(centre))
                .colored(PonderPalette.OUTPUT)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(110);

        // What it is, and what it is not good for.
        scene.overlay().showText(100)
                .text("A torn fissure gives a siphon nothing and seals with no Scar Heart. Build a Rift Wellhead round it within twenty minutes or it gutters shut")
                .pointAt(util.vector().centerOf(centre))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(110);

        // And the other way it ends.
        scene.overlay().showText(90)
                .text("Stopped while it is still reaching, it misfires and gives half the essence back. Stopped later, or broken, it ruptures and takes the ground")
                .pointAt(util.vector().blockSurface(sunderer, Direction.SOUTH))
                .colored(PonderPalette.RED)
                .placeNearTarget();
        scene.idle(100);
    }
}
