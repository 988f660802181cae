package uk.co.quaronix.aerowarptics.airship;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.trace.ClientTrace;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Asks for a loaded block entity to be drawn, so that block entities on ships are not left
 * undrawn after loading.
 */
public final class DrawnAboard {

    private DrawnAboard() {
    }

    /**
     * Ask the client to rebuild this block entity's section so it is drawn. Does nothing on a
     * server or outside a level.
     */
    public static void redraw(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        // Only client levels are redrawn. A server level, or a block entity not yet in a level, is
        // skipped.
        if (level == null || !level.isClientSide()) {
            return;
        }

        // The same state is passed as old and new, so the request changes no block.
        BlockState state = blockEntity.getBlockState();
        // Registry and plot-grid lookups run only while client tracing is on.
        if (ClientTrace.enabled()) {
            ClientTrace.log("draw", "{} loaded at {}{}: asking for its section to be rebuilt so it is drawn",
                    BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()),
                    Trace.pos(blockEntity.getBlockPos()), Sable.HELPER.isInPlotGrid(blockEntity) ? " aboard a ship" : "");
        }
        // Redraw only, without neighbour updates.
        level.sendBlockUpdated(blockEntity.getBlockPos(), state, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Whether the block entity is not in a level yet, or not on Sable's plot grid.
     */
    public static boolean offScreen(BlockEntity blockEntity) {
        // A missing level returns true before Sable is asked, so the plot-grid check never sees a
        // block entity without a level.
        return blockEntity.getLevel() == null || !Sable.HELPER.isInPlotGrid(blockEntity);
    }
}
