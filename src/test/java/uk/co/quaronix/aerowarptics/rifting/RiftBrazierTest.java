/*
 * Follows one Rift Brazier through its whole life. It is placed on stone by its item, filled from
 * an essence bucket, and left unpowered. It is then powered by a redstone block beside it and run
 * dry. Sounds are read back through Console, which is drained before each stretch so only that
 * stretch's lines are compared.
 */
package uk.co.quaronix.aerowarptics.rifting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Console;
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

/** The Rift Brazier: filled from a bucket, it burns essence while powered and goes out when dry. */
class RiftBrazierTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    private static BlockHitResult on(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false);
    }

    /**
     * The block below pos is made stone and the brazier item is used on its top, so the brazier
     * stands at pos and its block entity is returned.
     */
    private RiftBrazierBlockEntity placeBrazier(BlockPos pos) {
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        ItemStack item = new ItemStack(AWItems.RIFT_BRAZIER.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, item);
        item.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, on(pos.below())));
        return (RiftBrazierBlockEntity) level.getBlockEntity(pos);
    }

    /**
     * The hand is not emptied afterwards, so the test can check what the use left in it.
     */
    private void use(BlockPos pos, ItemStack held) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        level.getBlockState(pos).useItemOn(held, level, game.player, InteractionHand.MAIN_HAND, on(pos));
    }

    @Test
    void aPoweredBrazierBurnsEssenceAndLightsAndGoesOutWhenDry() {
        BlockPos pos = new BlockPos(-4300, 64, 4300);
        RiftBrazierBlockEntity brazier = placeBrazier(pos);
        use(pos, new ItemStack(AWFluids.RIFT_ESSENCE_BUCKET.get()));
        assertEquals(1000, brazier.contents().getAmount());
        assertEquals(Items.BUCKET, game.player.getMainHandItem().getItem(), "the bucket comes back empty");

        // 40 ticks without power change nothing: the brazier stays dark and keeps all 1000 mB.
        game.tick(40);
        assertFalse(brazier.isLit(), "unpowered, it stays dark");
        assertEquals(1000, brazier.contents().getAmount());

        Console.drain();
        // The redstone block east of the brazier powers it, and one tick later it is lit.
        level.setBlockAndUpdate(pos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        game.tick();
        assertTrue(brazier.isPowered());
        assertTrue(brazier.isLit());
        // The sound plays at the block's centre: -4300 + 0.5, 64 + 0.5, 4300 + 0.5.
        assertEquals(List.of("[sound] aerowarptics:rift_open at -4299.5 64.5 4300.5"), Console.drain());
        game.tick(20 * 10);
        // 201 ticks have passed since powering, and 22 mB is eleven draws of 2 mB, one more than
        // the ten whole seconds.
        assertEquals(1000 - 2 * 11, brazier.contents().getAmount(), "2 mB a second");

        // The 978 mB left, at 2 mB a second, lasts about 489 seconds, so 500 seconds runs it dry.
        // It stays powered but goes out.
        game.tick(20 * 500);
        assertFalse(brazier.isLit());
        assertTrue(brazier.isPowered());
        assertEquals(0, brazier.contents().getAmount());
        assertTrue(Console.drain().contains("[sound] aerowarptics:warp_exit at -4299.5 64.5 4300.5"));
        // Removes the redstone block this test placed.
        level.removeBlock(pos.east(), false);
    }
}
