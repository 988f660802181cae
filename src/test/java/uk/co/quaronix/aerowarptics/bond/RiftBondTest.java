/*
 * Tests Rift Bond blocks and items. Placing an untuned item gives the new block a fresh bond id,
 * using a blank item on that block tunes the item to the id, and placing the tuned item gives the
 * next block the same id. A bond block used with an empty hand reports whether it is aboard a ship
 * and, if so, how many other ships share its bond. use() follows the game's order for using a
 * block: the item's interaction runs first, and the bare-hand use runs only when the item passes.
 */
package uk.co.quaronix.aerowarptics.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** Rift Bonds: tuning from block to item to block, and what a bond block says when used. */
class RiftBondTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    private static BlockHitResult on(BlockPos pos) {
        // The hit is the centre of the block's top face, on its UP side.
        return new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false);
    }

    /** The player places the stack's bond block on top of the block below {@code pos}. */
    private void place(ItemStack stack, BlockPos pos) {
        // Stone goes under the spot first, so the placing click always has a solid top face
        // whatever the terrain is at that height.
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, on(pos.below())));
    }

    /** The player right-clicks the block with what is in hand; what the action bar said. */
    private List<String> use(BlockPos pos, ItemStack held) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        BlockState state = level.getBlockState(pos);
        // Draining after reading the state and before the use means the returned list holds only
        // what the use printed.
        Console.drain();
        // useWithoutItem runs only when useItemOn returns PASS_TO_DEFAULT_BLOCK_INTERACTION, as in
        // the game itself.
        if (state.useItemOn(held, level, game.player, InteractionHand.MAIN_HAND, on(pos)) == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION)
            state.useWithoutItem(level, game.player, on(pos));
        return Console.drain();
    }

    private UUID bondAt(BlockPos pos) {
        // This expects a bond block entity at pos; if there is none, the cast or the call fails.
        return ((RiftBondBlockEntity) level.getBlockEntity(pos)).bond();
    }

    @Test
    void aTunedItemCarriesTheBlocksBondToTheNextBlockItPlaces() {
        BlockPos first = new BlockPos(-4000, 80, 4000);
        BlockPos second = first.east(3);
        place(new ItemStack(AWItems.RIFT_BOND.get()), first);
        UUID bond = bondAt(first);
        assertNotNull(bond, "an untuned item places a block with a fresh bond");

        ItemStack blank = new ItemStack(AWItems.RIFT_BOND.get());
        // Using the blank item on the first block prints one tuning line and writes that block's
        // bond into the item's BOND component.
        assertEquals(List.of("[actionbar] Tuned to this bond: the next Rift Bond you place joins it."), use(first, blank));
        assertEquals(bond, blank.get(AWDataComponents.BOND.get()));

        // The stack now tuned to the first bond places the second block, which must take the same
        // bond.
        place(blank, second);
        assertEquals(bond, bondAt(second));
    }

    @Test
    void aBondBlockTellsWhetherItIsAboardAndHowManyOtherShipsShareItsBond() {
        BlockPos ground = new BlockPos(-4000, 80, 4100);
        place(new ItemStack(AWItems.RIFT_BOND.get()), ground);
        // This block was placed on the ground and never assembled into a ship.
        assertEquals(List.of("[actionbar] This Rift Bond is not aboard an airship."), use(ground, ItemStack.EMPTY));

        // Positions a and b are eight blocks apart; each holds a bond block on stone, and the
        // second is placed with an item tuned to the first.
        BlockPos a = new BlockPos(-4000, 90, 4200);
        BlockPos b = a.east(8);
        place(new ItemStack(AWItems.RIFT_BOND.get()), a);
        ItemStack tuned = new ItemStack(AWItems.RIFT_BOND.get());
        use(a, tuned);
        place(tuned, b);
        // Each ship is the two-block column from the stone to its bond block, so the two ships
        // share one bond.
        Airship first = Airship.of(SubLevelContainer.getContainer(level).assemble(a.below(), a, "Wren"));
        Airship.of(SubLevelContainer.getContainer(level).assemble(b.below(), b, "Kestrel"));

        // After assembly the bond block lives in the ship's plot, so its world centre is mapped
        // into ship space and floored with containing to find the block to use.
        BlockPos aboard = BlockPos.containing(first.toShip(Vec3.atCenterOf(a)));
        // The count leaves out the block's own ship, so one other ship gives 1.
        assertEquals(List.of("[actionbar] Bonded with 1 other ship(s)."), use(aboard, ItemStack.EMPTY));
    }
}
