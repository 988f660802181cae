// Stand-in for Minecraft: a fleck of a block, as thrown when it breaks.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends Particle {
    private final BlockState state;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, BlockState state, BlockPos pos) {
        super(level, x, y, z, xd, yd, zd);
        this.state = state;
    }

    public BlockState state() { return state; }

    /** The block's texture at that place; no texture is read here. */
    public TerrainParticle updateSprite(BlockState state, BlockPos pos) { return this; }
}
