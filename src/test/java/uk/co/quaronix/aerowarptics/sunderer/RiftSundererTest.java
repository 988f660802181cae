/*
 * Exercises the rift sunderer. A helper builds a 5x5 frame ring, sets the sunderer mid bottom edge
 * facing south, may charge it with 4000 mB and sets it turning. Tests power it with a redstone
 * block on its south side. They follow the sequence to a fissure, to a misfire when the shaft
 * stops, or to a rupture when the ring breaks. They also run the preview and survey commands and
 * check the refusals given by report or failure.
 */
package uk.co.quaronix.aerowarptics.sunderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;

/** A sunderer set in a ring of gate frame: firing, its three outcomes, its commands and refusals. */
class RiftSundererTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** A 5x5 ring of frame across X with the sunderer mid bottom edge, facing south; charged and turning. */
    private RiftSundererBlockEntity sunderer(BlockPos at, boolean charged) {
        // The interior is set to air as well as the edge to frame, so blocks already at the spot
        // do not change the ring.
        for (int across = -2; across <= 2; across++) {
            for (int up = 0; up <= 4; up++) {
                boolean edge = Math.abs(across) == 2 || up == 0 || up == 4;
                level.setBlockAndUpdate(at.offset(across, up, 0), edge
                        ? AWBlocks.RIFT_GATE_FRAME.get().defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
        }
        // The sunderer replaces the frame block the loop put at the middle of the bottom edge.
        level.setBlockAndUpdate(at, AWBlocks.RIFT_SUNDERER.get().defaultBlockState()
                .setValue(HorizontalKineticBlock.HORIZONTAL_FACING, Direction.SOUTH));
        RiftSundererBlockEntity sunderer = (RiftSundererBlockEntity) level.getBlockEntity(at);
        if (charged) {
            sunderer.tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), 4000), IFluidHandler.FluidAction.EXECUTE);
        }
        sunderer.setSpeed(128);
        game.tick();
        return sunderer;
    }

    private void power(BlockPos sunderer) {
        // The redstone block goes on the south side, the side the sunderer faces.
        level.setBlockAndUpdate(sunderer.south(), Blocks.REDSTONE_BLOCK.defaultBlockState());
    }

    @Test
    void aSundererInAFrameRingFiresOnRedstoneAndTearsAFissure() {
        BlockPos at = new BlockPos(6000, 64, 6000);
        RiftSundererBlockEntity sunderer = sunderer(at, true);
        power(at);
        assertTrue(sunderer.running());
        // Firing takes the whole 4000 mB at once: the tank is empty right after powering.
        assertEquals(0, sunderer.tank().getFluidAmount());
        // The charged sequence length, plus five ticks of slack.
        game.tick(SundererSequence.length(true) + 5);
        // The tear stands at the middle of the opening, and the sunderer is spent.
        assertTrue(level.getBlockState(at.above(2)).is(AWBlocks.RIFT_FISSURE.get()));
        assertFalse(level.getBlockState(at).is(AWBlocks.RIFT_SUNDERER.get()));
    }

    @Test
    void aShaftStoppedWhileReachingMisfiresAndHandsBackHalf() {
        BlockPos at = new BlockPos(6200, 64, 6000);
        RiftSundererBlockEntity sunderer = sunderer(at, true);
        // The frame list is taken before firing, so the blocks that burst can still be checked
        // afterwards.
        List<BlockPos> frame = SundererSurvey.ring(level, at).frame();
        power(at);
        game.tick(20);
        // Speed drops to zero 20 ticks into the sequence, then the stall limit plus two ticks
        // pass.
        sunderer.setSpeed(0);
        game.tick(SundererSequence.REACH_STALL_LIMIT + 2);
        assertFalse(sunderer.running());
        // refund(4000) is what the tank holds after the misfire.
        assertEquals(SundererSequence.refund(4000), sunderer.tank().getFluidAmount());
        // The burst frame is put back.
        for (BlockPos pos : frame) {
            assertTrue(level.getBlockState(pos).is(AWBlocks.RIFT_GATE_FRAME.get()), pos.toShortString());
        }
    }

    @Test
    void aRingBrokenOnceCommittedRuptures() {
        BlockPos at = new BlockPos(6400, 64, 6000);
        RiftSundererBlockEntity sunderer = sunderer(at, true);
        List<BlockPos> frame = SundererSurvey.ring(level, at).frame();
        power(at);
        // REACHING plus ten ticks in, the sequence is still running when the ring is broken.
        game.tick(SundererSequence.REACHING + 10);
        assertTrue(sunderer.running());
        // Some frame may have burst by now, so the first block still standing is the one removed.
        BlockPos standing = frame.stream()
                .filter(pos -> level.getBlockState(pos).is(AWBlocks.RIFT_GATE_FRAME.get())).findFirst().orElseThrow();
        level.removeBlock(standing, false);
        game.tick(2);
        // Two ticks later the sunderer is gone and no fissure stands.
        assertFalse(level.getBlockState(at).is(AWBlocks.RIFT_SUNDERER.get()));
        assertFalse(level.getBlockState(at.above(2)).is(AWBlocks.RIFT_FISSURE.get()));
    }

    @Test
    void previewAndSurveyCommands() {
        BlockPos at = new BlockPos(6600, 64, 6000);
        sunderer(at, false);
        // The player stands 4.5 blocks south of the sunderer, on its x, before running the
        // commands.
        game.player.teleportTo(level, 6600.5, 65, 6004.5, 0f, 0f);
        Console.drain();
        game.command("/aerowarptics sunderer preview");
        assertTrue(Console.drain().stream().anyMatch(line -> line.contains("Previewing a sundering at")));
        game.command("/aerowarptics sunderer survey");
        // The sunderer was built uncharged, so the survey must report not_charged.
        assertTrue(Console.drain().stream().anyMatch(line -> line.contains("not_charged")));
    }

    @Test
    void refusalsWithoutARingWithoutChargeAndNearAnAnchor() {
        Console.drain();
        BlockPos lone = new BlockPos(6800, 64, 6000);
        // A lone sunderer with no frame round it.
        level.setBlockAndUpdate(lone, AWBlocks.RIFT_SUNDERER.get().defaultBlockState());
        ((RiftSundererBlockEntity) level.getBlockEntity(lone)).report(game.player);
        assertEquals(List.of("[actionbar] No ring of gate frame round the sunderer"), Console.drain());

        BlockPos dry = new BlockPos(7000, 64, 6000);
        // A full ring, but no essence.
        sunderer(dry, false).report(game.player);
        assertEquals(List.of("[actionbar] Not enough rift essence"), Console.drain());

        BlockPos anchored = new BlockPos(7200, 64, 6000);
        // A warp anchor 10 blocks south of the third sunderer.
        level.setBlockAndUpdate(anchored.offset(0, 0, 10), AWBlocks.WARP_ANCHOR.get().defaultBlockState());
        RiftSundererBlockEntity sunderer = sunderer(anchored, true);
        Console.drain();
        power(anchored);
        assertFalse(sunderer.running());
        assertEquals(SundererFailure.NEAR_ANCHOR, sunderer.failure());
        // The refusal leaves the full 4000 mB, while a real firing empties the tank.
        assertEquals(4000, sunderer.tank().getFluidAmount());
    }
}
