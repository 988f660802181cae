/*
 * Checks that Create's fan processing lookup finds a RiftingType at a rift portal block. Through
 * its recipe, that type turns a rift lens into an opened one and gives nothing for an item without
 * a recipe.
 */
package uk.co.quaronix.aerowarptics.rifting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** Create's encased fan blowing through a rift portal: the rifting fan type and its recipe. */
class RiftingFanTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    @Test
    void aFanBlowingThroughARiftPortalOpensARiftLens() {
        // The pane is set straight into the world; no gate is built round it.
        BlockPos pane = new BlockPos(5500, 65, 5000);
        level.setBlockAndUpdate(pane, AWBlocks.RIFT_PORTAL.get().defaultBlockState());
        // getAt reads the block at pane to choose the processing type.
        FanProcessingType type = FanProcessingType.getAt(level, pane);
        assertInstanceOf(RiftingType.class, type);
        List<ItemStack> out = type.process(new ItemStack(AWItems.RIFT_LENS.get()), level);
        assertEquals(1, out.size());
        assertEquals(AWItems.OPENED_RIFT_LENS.get(), out.get(0).getItem());
        // Nothing without a rifting recipe is turned.
        assertNull(type.process(new ItemStack(Items.DIRT), level));
        level.removeBlock(pane, false);
        // Once the pane is gone, no type is found at that spot.
        assertNull(FanProcessingType.getAt(level, pane));
    }
}
