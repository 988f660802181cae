/*
 * Exercises rift fissures and the scar chart in a running game. `open` places a fissure block and
 * hands back its block entity, and `heartsAt` finds dropped Scar Heart items around a spot. The
 * chart test calls the item's `use` directly and reads the console. The natural fissure is drained
 * with `bleed` while harnessed, then released and ticked through its seal. Two conjured fissures
 * are ticked side by side to show that only the unharnessed one seals.
 */
package uk.co.quaronix.aerowarptics.fissure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/**
 * Rift fissures: a natural one rolls its reservoir and seals into a Scar Heart once bled dry; a torn one gutters
 * shut. A scar chart with no scar in reach says so and is kept.
 */
class RiftFissureTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /**
     * Places the default fissure state and casts whatever block entity now stands there, so it
     * relies on that block carrying a `RiftFissureBlockEntity`.
     */
    private RiftFissureBlockEntity open(BlockPos pos) {
        level.setBlockAndUpdate(pos, AWBlocks.RIFT_FISSURE.get().defaultBlockState());
        return (RiftFissureBlockEntity) level.getBlockEntity(pos);
    }

    private List<ItemEntity> heartsAt(BlockPos pos) {
        // `inflate(2)` grows the one-block box by 2 on every side, a 5x5x5 search centred on the
        // fissure.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2),
                item -> item.getItem().is(AWItems.SCAR_HEART.get()));
    }

    @Test
    void aScarChartWithNoScarInReachSaysSoAndIsKept() {
        ItemStack charts = new ItemStack(AWItems.SCAR_CHART.get(), 2);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, charts);
        // Clears earlier output so the drain after the use holds only what the chart itself
        // printed.
        Console.drain();
        InteractionResultHolder<ItemStack> result = charts.getItem().use(level, game.player, InteractionHand.MAIN_HAND);
        assertEquals(InteractionResult.FAIL, result.getResult());
        assertEquals(List.of("[actionbar] No uncharted rift scar within reach"), Console.drain());
        assertEquals(2, game.player.getMainHandItem().getCount(), "a chart that finds nothing costs nothing");
    }

    @Test
    void aNaturalFissureBledDrySealsAndLeavesAScarHeart() {
        BlockPos pos = new BlockPos(-6100, 90, 6100);
        RiftFissureBlockEntity fissure = open(pos);
        // The reservoir is read only after one tick has passed, and is then checked against the
        // configured least and most bounds.
        game.tick();
        int original = fissure.original();
        assertTrue(original >= AWConfig.FISSURE_RESERVOIR_LEAST.get() && original <= AWConfig.FISSURE_RESERVOIR_MOST.get());
        assertEquals(original, fissure.reservoir());

        // Harnessed from a point three blocks east before any bleeding.
        fissure.harness(pos.east(3));
        // Bleeding `original - 1` leaves exactly 1 mB: with a roll of 800, 799 is drawn and
        // `bleed` reports not yet dry.
        assertFalse(fissure.bleed(original - 1), "one mB is left");
        assertFalse(fissure.isSealing());
        // Asking for 5 mB when only 1 is left still counts as draining it, so `bleed` returns true
        // and sealing starts.
        assertTrue(fissure.bleed(5), "now it is dry");
        assertTrue(fissure.isSealing());
        // Released first, then ticked one past `SEAL_TICKS`, so the seal has had its full run when
        // the block is checked.
        fissure.release();
        game.tick(RiftFissureBlockEntity.SEAL_TICKS + 1);
        assertTrue(level.getBlockState(pos).isAir(), "sealed shut");
        assertEquals(1, heartsAt(pos).size());
        // Removes the dropped heart so it does not stay in the world.
        heartsAt(pos).forEach(item -> item.discard());
    }

    @Test
    void aTornFissureGuttersShutUnlessHarnessedAndLeavesNoHeart() {
        BlockPos held = new BlockPos(-6120, 90, 6100);
        RiftFissureBlockEntity kept = open(held);
        // Both fissures get the same conjure values, so the only difference between them is the
        // harness.
        kept.conjure(700, 40);
        kept.harness(held.east(2));
        BlockPos loose = new BlockPos(-6140, 90, 6100);
        RiftFissureBlockEntity torn = open(loose);
        torn.conjure(700, 40);
        // 41 ticks is one tick past the second argument given to `conjure`.
        game.tick(41);
        assertEquals(700, torn.original(), "a torn fissure keeps what it was given");
        assertTrue(torn.isSealing());
        assertFalse(kept.isSealing(), "a harnessed fissure is settled");
        game.tick(RiftFissureBlockEntity.SEAL_TICKS + 1);
        assertTrue(level.getBlockState(loose).isAir());
        assertTrue(heartsAt(loose).isEmpty(), "a torn fissure seals with no Scar Heart");
        assertTrue(level.getBlockState(held).is(AWBlocks.RIFT_FISSURE.get()));
        // Clears the harnessed fissure, which stays standing at the end of the test.
        level.removeBlock(held, false);
    }
}
