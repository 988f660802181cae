/*
 * Tests that a berth placed three blocks from a warp anchor links to it, then draws in a
 * drive-less stone ship assembled in its slip and moors it. place() uses a block item on the top
 * of the block below a position and returns the action-bar lines. The test then ticks for up to
 * 600 ticks, keeping only the changes in the berth's state, and checks the order of those changes,
 * the block state, the comparator signal, the recorded ship and the ship's speed.
 */
package uk.co.quaronix.aerowarptics.berth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** A berth set down beside an anchor draws in a slow ship that drifts into its slip and moors it. */
class BerthTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** The player sets the block down on top of the one below {@code pos}, facing north, its slip south of it. */
    private List<String> place(BlockItem item, BlockPos pos) {
        Console.drain();
        // Yaw 0 fixes the player's facing, so the placed block's orientation, and with it the side
        // its slip lies on, is the same on every run.
        game.player.setYRot(0);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // Clicking the top face of pos.below() makes the item place its block at pos itself.
        item.useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()).relative(Direction.UP, 0.5), Direction.UP, pos.below(), false)));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick();
        return Console.drain();
    }

    @Test
    void aSlowShipInTheSlipIsDrawnInAndMoored() {
        BlockPos post = new BlockPos(7000, 64, 7000);
        // The anchor goes three blocks west of the berth post.
        place(AWItems.WARP_ANCHOR.get(), post.west(3));
        List<String> said = place(AWItems.BERTH.get(), post);
        assertTrue(said.stream().anyMatch(line -> line.startsWith("[actionbar] Berth linked to")), said.toString());
        BerthBlockEntity berth = (BerthBlockEntity) level.getBlockEntity(post);
        assertEquals(BerthState.EMPTY, level.getBlockState(post).getValue(BerthBlock.STATE));

        // The hull is a 3x1x2 stone slab from (6999, 68, 7012) to (7001, 68, 7013): four blocks
        // above the post and twelve to the south.
        BlockPos hull = post.offset(-1, 4, 12);
        for (BlockPos cell : BlockPos.betweenClosed(hull, hull.offset(2, 0, 1))) level.setBlockAndUpdate(cell.immutable(), Blocks.STONE.defaultBlockState());
        Airship ship = Airship.of(SubLevelContainer.getContainer(level).assemble(hull, hull.offset(2, 0, 1), "Drifter"));

        // The list is seeded with the starting state, so the first recorded change follows it.
        List<BerthState> seen = new ArrayList<>(List.of(berth.berth().state()));
        for (int i = 0; i < 600; i++) {
            game.tick();
            BerthState state = berth.berth().state();
            // Only a change of state is appended, so a state that lasts many ticks appears once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state) seen.add(state);
            // The loop stops at MOORED only after at least one other state has been seen, which
            // gives a run of at least three entries.
            if (state == BerthState.MOORED && seen.size() > 2) break;
        }
        assertEquals(List.of(BerthState.EMPTY, BerthState.DRAWING, BerthState.MOORED), seen);
        assertEquals(BerthState.MOORED, level.getBlockState(post).getValue(BerthBlock.STATE));
        // The berth block's comparator output must equal the MOORED state's signal.
        assertEquals(BerthState.MOORED.signal(), level.getBlockState(post).getAnalogOutputSignal(level, post));
        assertEquals(ship.uuid(), berth.berth().ship());
        // A moored ship must be nearly still, with a velocity length under 0.05.
        assertTrue(ship.velocity().length() < 0.05, "the moored ship is held still: " + new Vector3d(ship.velocity()));
    }
}
