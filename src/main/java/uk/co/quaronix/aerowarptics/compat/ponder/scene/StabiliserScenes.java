package uk.co.quaronix.aerowarptics.compat.ponder.scene;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Ponder scene for the Spatial Stabiliser: the redstone switch, the ship leaping
 * when it is off, and the same push easing the ship upward once it is on.
 */
public final class StabiliserScenes {

    /** How far the hull rises in both demonstrations of a push. */
    private static final double LIFT = 1.5;

    private StabiliserScenes() {}

    /**
     * Builds the stabiliser scene. All idle and text durations are in ticks, and each idle after a
     * text runs a little past that text's duration, so one message clears before the next appears.
     */
    public static void spatialStabiliser(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("spatial_stabiliser", "Steadying a Ship");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(10);

        // 5x5 base plate, a rift drive with the stabiliser on its west face and a lever on top.
        BlockPos drive = util.grid().at(2, 1, 2);
        BlockPos stabiliser = util.grid().at(1, 1, 2);
        BlockPos lever = util.grid().at(1, 2, 2);

        Vec3 top = util.vector().topOf(stabiliser);
        Vec3 leverTop = util.vector().topOf(lever);

        // The stabiliser with its lever, and the whole machine that moves as the hull.
        Selection theSwitch = util.select().fromTo(1, 1, 2, 1, 2, 2);
        // theSwitch is the column at x=1 (stabiliser under lever). machine also takes the column
        // at x=2, so the drive rises together with the switch.
        Selection machine = util.select().fromTo(1, 1, 2, 2, 2, 2);

        // Intro.
        scene.world().showSection(util.select().position(drive), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(theSwitch, Direction.WEST);
        scene.idle(15);

        scene.overlay().showText(90)
                .text("A Spatial Stabiliser is a Rift Drive module. It goes against any face of a drive that is built into an airship")
                .pointAt(util.vector().blockSurface(stabiliser, Direction.EAST))
                .placeNearTarget()
                .attachKeyFrame();
        // This idle runs 10 ticks past the 90-tick text, as the later idles do.
        scene.idle(100);

        // Nothing to configure: the redstone signal alone decides whether it is on.
        scene.overlay().showText(80)
                .text("It has no screen and nothing to set. A redstone signal switches it on, and losing the signal switches it off")
                .pointAt(leverTop)
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .attachKeyFrame();

        scene.idle(90);

        // What off looks like: the hull jumps up and back down within a few ticks.
        ElementLink<WorldSectionElement> hull = scene.world().makeSectionIndependent(machine);

        scene.overlay().showText(90)
                .text("Left alone, a hull does what its machinery tells it, as fast as the physics allows. Light the burners under a balloon and the ship leaps upward")
                .pointAt(util.vector().centerOf(drive))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(20);

        // The hull goes up over 4 ticks, holds for 6 and drops back over 4. Each rise must be
        // matched by an equal fall, or the hull starts the next demonstration displaced.
        scene.world().moveSection(hull, util.vector().of(0, LIFT, 0), 4);
        scene.idle(10);
        scene.world().moveSection(hull, util.vector().of(0, -LIFT, 0), 4);
        scene.idle(40);

        // Switch it on. The same move now takes ten times as long.
        scene.overlay().showControls(leverTop, Pointing.DOWN, 40).rightClick();
        scene.idle(10);
        // Toggles power on both blocks of theSwitch, so the lever and the stabiliser show as
        // powered together.
        scene.world().toggleRedstonePower(theSwitch);
        scene.effects().indicateRedstone(lever);
        scene.idle(15);

        scene.overlay().showText(90)
                .text("Switched on, it cancels most of each tick's change in motion. The same push now eases the ship upward instead")
                .pointAt(top)
                .colored(PonderPalette.GREEN)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(20);

        // 40 ticks against the 4 above is the tenfold slowdown in the comment. The 50-tick idle
        // outlasts the 40-tick rise, so the fall never overlaps it.
        scene.world().moveSection(hull, util.vector().of(0, LIFT, 0), 40);
        scene.idle(50);
        scene.world().moveSection(hull, util.vector().of(0, -LIFT, 0), 40);
        // 45 ticks lets the 40-tick fall finish before the next text appears.
        scene.idle(45);

        scene.overlay().showText(90)
                .text("The ship still goes wherever it is pushed. It just responds as though it were several times heavier")
                .pointAt(util.vector().centerOf(drive))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        // What it does not do is undo a hard landing.
        scene.overlay().showText(90)
                .text("A blow too hard to come from machinery, such as a hillside or a hard landing, passes through untouched, so the ship is never cushioned into the ground it just hit")
                .pointAt(top)
                .colored(PonderPalette.MEDIUM)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        // And it goes quiet mid-warp, where the planned flight already does the work.
        scene.overlay().showText(90)
                .text("While its drive is flying a warp, it stands by. The flight was planned in full before the rift opened, and resisting it would only drag the ship off course")
                .pointAt(util.vector().blockSurface(drive, Direction.SOUTH))
                .colored(PonderPalette.MEDIUM)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);

        // One is enough; any others stand by.
        scene.overlay().showText(90)
                .text("A second stabiliser aboard makes no difference. One holds the ship and the rest stand by. The goggles show which is which")
                .pointAt(top)
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(100);
    }
}
