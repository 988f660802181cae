// Stand-in for NeoForge: a capability looked up on a block, with its providers.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    final List<Provider<T, C>> providers = new ArrayList<>();

    private BlockCapability(ResourceLocation name) { this.name = name; }

    /**
     * Makes a new instance each call and ignores both classes; NeoForge returns the existing
     * capability for a name already created.
     */
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> type, Class<C> context) { return new BlockCapability<>(name); }
    public static <T> BlockCapability<T, net.minecraft.core.Direction> createSided(ResourceLocation name, Class<T> type) { return new BlockCapability<>(name); }

    public ResourceLocation name() { return name; }

    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity be, C context) {
        for (Provider<T, C> p : providers) {
            T found = p.get(level, pos, state, be, context);
            if (found != null) return found;
        }
        return null;
    }

    @FunctionalInterface
    interface Provider<T, C> {
        T get(Level level, BlockPos pos, BlockState state, BlockEntity be, C context);
    }
}
