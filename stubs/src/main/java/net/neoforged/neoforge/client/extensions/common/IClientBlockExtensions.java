// Stand-in for NeoForge: a block's client-side extras, such as its own break particles.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface IClientBlockExtensions {
    IClientBlockExtensions DEFAULT = new IClientBlockExtensions() { };
    /** The extras registered per block. */
    java.util.Map<net.minecraft.world.level.block.Block, IClientBlockExtensions> BLOCKS = new java.util.HashMap<>();

    static IClientBlockExtensions of(BlockState state) { return BLOCKS.getOrDefault(state.getBlock(), DEFAULT); }

    /** True when the block made its own break particles, so the default ones are not added. */
    default boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine engine) { return false; }
}
