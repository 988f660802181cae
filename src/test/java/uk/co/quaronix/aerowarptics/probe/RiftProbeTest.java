/*
 * Checks the Rift Probe block and its aiming maths in a running game. One test places a probe by
 * using its item on stone, then pours essence in and out with buckets through the block state's
 * item use. The other calls ProbeBearing and ProbeAim directly with fixed inputs.
 */
package uk.co.quaronix.aerowarptics.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** The Rift Probe: its tank takes rift essence by bucket and gives it back; its bearings step true. */
class RiftProbeTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /**
     * Builds a hit on the middle of the top face of pos, as a click from above would give.
     */
    private static BlockHitResult on(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false);
    }

    /**
     * Right-clicks the block at pos holding held, then empties the hand so the next use starts
     * bare.
     */
    private void use(BlockPos pos, ItemStack held) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        level.getBlockState(pos).useItemOn(held, level, game.player, InteractionHand.MAIN_HAND, on(pos));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void aPlacedProbeFillsWithEssenceByBucketAndEmptiesIntoOne() {
        BlockPos pos = new BlockPos(-9200, 64, 9200);
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        ItemStack item = new ItemStack(AWItems.RIFT_PROBE.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Using the probe item on the top of the stone below places the probe at pos, where its
        // block entity is then read.
        item.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, on(pos.below())));
        RiftProbeBlockEntity probe = (RiftProbeBlockEntity) level.getBlockEntity(pos);

        use(pos, new ItemStack(AWFluids.RIFT_ESSENCE_BUCKET.get()));
        // One bucket of essence brings the tank exactly to CAPACITY.
        assertEquals(RiftProbeBlockEntity.CAPACITY, probe.tank().getFluidInTank(0).getAmount());
        // SIMULATE only asks what a fill would take, so the tank is left unchanged for the empty
        // bucket that follows.
        assertEquals(0, probe.tank().fill(new net.neoforged.neoforge.fluids.FluidStack(AWFluids.RIFT_ESSENCE.get(), 1000),
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE), "a full probe takes no more");
        use(pos, new ItemStack(Items.BUCKET));
        assertEquals(0, probe.tank().getFluidInTank(0).getAmount(), "an empty bucket draws it off");
    }

    @Test
    void bearingsWrapRoundTheCompassAndStepOneBlockAlongDiagonalsToo() {
        // Indices past either end wrap round: 8 gives N and -1 gives NW.
        assertEquals(ProbeBearing.N, ProbeBearing.byIndex(8));
        assertEquals(ProbeBearing.NW, ProbeBearing.byIndex(-1));
        assertEquals("SE", ProbeBearing.byIndex(3).abbreviation());
        // From x 800 at scale 0.125, 64 blocks east lands on 164 exactly; north-east 64 blocks is 45.25 along each axis.
        assertEquals(new BlockPos(164, 70, 0), ProbeAim.target(800, 70, 0, 0.125, ProbeBearing.E, 64,
                -1000, 1000, -1000, 1000, -64, 320));
        // With x 800 scaled to 100, north-east gives 145.25 and -45.25 (north being negative z),
        // and the expected 145 and -46 show both are floored. The bounds are wide enough that
        // neither target meets them.
        assertEquals(new BlockPos(145, 70, -46), ProbeAim.target(800, 70, 0, 0.125, ProbeBearing.NE, 64,
                -1000, 1000, -1000, 1000, -64, 320));
    }
}
