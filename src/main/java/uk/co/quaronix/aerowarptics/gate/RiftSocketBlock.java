/*
 * A block nothing can see, select or collide with, which mobs may path through and skylight passes
 * down through. On each random tick it asks RailLaneRegistry whether its position in this
 * dimension is a lane cell and removes itself if not. Its static helpers tell whether a state
 * belongs to a lane, counting both the rift portal and the socket, or whether a position holds a
 * socket.
 */
package uk.co.quaronix.aerowarptics.gate;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import uk.co.quaronix.aerowarptics.rail.RailLaneRegistry;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;

/**
 * An invisible, shapeless cell of a rift lane; it removes itself once it is no longer part of
 * a lane.
 */
public class RiftSocketBlock extends Block {

    /**
     * simpleCodec builds the block from its properties alone, since it has no other fields.
     */
    public static final MapCodec<RiftSocketBlock> CODEC = simpleCodec(RiftSocketBlock::new);

    public RiftSocketBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context) {
        // An empty outline means the block cannot be targeted or highlighted.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context) {
        // An empty collision shape lets entities and vehicles pass through the cell.
        return Shapes.empty();
    }

    @Override
    protected boolean isPathfindable(final BlockState state, final PathComputationType type) {
        // Allowed for every kind of path computation, so navigation treats the cell as open.
        return true;
    }

    @Override
    protected boolean propagatesSkylightDown(
            final BlockState state, final BlockGetter level, final BlockPos pos) {
        return true;
    }

    /** A socket outside a lane dissipates; only the lane it belongs to may sustain it. */
    @Override
    protected void randomTick(
            final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
        // Only the registry's record decides whether the socket stays; neighbouring blocks play no
        // part.
        if (!RailLaneRegistry.get(level.getServer()).isLaneCell(level.dimension(), pos)) {
            level.removeBlock(pos, false);
        }
    }

    /** Whether a state is a lane cell: either the socket or the rift portal itself. */
    public static boolean isLaneCell(final BlockState state) {
        // Counts the rift portal as well, unlike isSocket below.
        return state.is(AWBlocks.RIFT_PORTAL.get()) || state.is(AWBlocks.RIFT_SOCKET.get());
    }

    /**
     * Matches only the socket block, reading the state at the position from the given level.
     */
    static boolean isSocket(final LevelReader level, final BlockPos pos) {
        return level.getBlockState(pos).is(AWBlocks.RIFT_SOCKET.get());
    }
}
