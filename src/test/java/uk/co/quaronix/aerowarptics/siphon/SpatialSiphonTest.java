/*
 * Checks siphons during a rift storm. Two siphons and a stone block are assembled into a ship, a
 * third siphon is left on the ground, and the game ticks until a storm rages. After six catch
 * periods the shipboard pair must hold at least six base yields and the ground one none. A right
 * click on the fuller siphon then reports its contents.
 */
package uk.co.quaronix.aerowarptics.siphon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.weather.RiftStorm;
import uk.co.quaronix.aerowarptics.weather.StormForecast;

/** Siphons aboard a ship catch essence out of a raging rift storm, one pooled draught a catch. */
class SpatialSiphonTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /**
     * Reads the block entity at pos; ship positions come from toShip.
     */
    private SpatialSiphonBlockEntity at(BlockPos pos) {
        return (SpatialSiphonBlockEntity) level.getBlockEntity(pos);
    }

    private static int held(SpatialSiphonBlockEntity siphon) {
        return siphon.tank().getFluidInTank(0).getAmount();
    }

    @Test
    void siphonsAboardAShipCatchEssenceFromARagingStormAndOnesOnTheGroundDoNot() {
        BlockPos at = new BlockPos(8500, 90, -8500);
        level.setBlockAndUpdate(at, AWBlocks.SPATIAL_SIPHON.get().defaultBlockState());
        level.setBlockAndUpdate(at.east(), AWBlocks.SPATIAL_SIPHON.get().defaultBlockState());
        level.setBlockAndUpdate(at.east(2), Blocks.STONE.defaultBlockState());
        BlockPos ground = new BlockPos(8500, 64, -8520);
        level.setBlockAndUpdate(ground, AWBlocks.SPATIAL_SIPHON.get().defaultBlockState());
        // Assembles the blocks from at to at.east(2), the two siphons and the stone, into a
        // sub-level named Jar.
        ServerSubLevel sub = SubLevelContainer.getContainer(level).assemble(at, at.east(2), "Jar");
        assertNotNull(sub);
        Airship ship = Airship.of(sub);
        // After assembly the siphons are read at their ship-space positions, found by mapping each
        // block's world centre through toShip.
        BlockPos first = BlockPos.containing(ship.toShip(Vec3.atCenterOf(at)));
        BlockPos second = BlockPos.containing(ship.toShip(Vec3.atCenterOf(at.east())));

        try {
            if (!RiftStorm.ragingOver(level)) {
                // Ticks until the forecast call returns CALLED, for at most 20,000 ticks; the
                // assert after it fails if no storm came.
                for (int i = 0; i < 20_000 && RiftStorm.call(game.player) != StormForecast.Call.CALLED; i++) game.tick();
            }
            assertTrue(RiftStorm.ragingOver(level));
            game.tick(SpatialSiphonBlockEntity.CATCH_TICKS * 6);
            int caught = held(at(first)) + held(at(second));
            // The yield is pooled, so only the total across both siphons is checked against six
            // base yields.
            assertTrue(caught >= 6 * SiphonPool.BASE_YIELD, "six catches of at least the base yield: " + caught);
            assertEquals(0, held(at(ground)), "no ship, no catch");

            // The fuller siphon is taken, the first one on a tie.
            BlockPos fuller = held(at(first)) >= held(at(second)) ? first : second;
            Console.drain();
            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.getBlockState(fuller).useWithoutItem(level, game.player, new BlockHitResult(Vec3.atCenterOf(fuller), Direction.UP, fuller, false));
            // The reading shows the siphon's amount, formatted by AWLang.count, against 2,000 mB.
            assertEquals(List.of("[actionbar] Siphon: " + AWLang.count(held(at(fuller))) + " / 2,000 mB of essence"), Console.drain());
        } finally {
            // The ground siphon is cleared and the storm waited out, for up to 20,000 ticks, even
            // when an assert fails.
            level.setBlockAndUpdate(ground, Blocks.AIR.defaultBlockState());
            for (int i = 0; i < 20_000 && RiftStorm.ragingOver(level); i++) game.tick();
        }
    }
}
