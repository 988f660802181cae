// Stand-in for NeoForge: the time to say which blocks and block entities give which capabilities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> cap, BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        cap.providers.add((level, pos, state, be, ctx) -> be != null && be.getType() == type ? provider.getCapability((BE) be, ctx) : null);
    }

    public <T, C> void registerBlock(BlockCapability<T, C> cap, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        // No blocks gives an empty set, so the provider never answers; NeoForge rejects an empty
        // list.
        java.util.Set<Block> set = java.util.Set.of(blocks);
        cap.providers.add((level, pos, state, be, ctx) -> set.contains(state.getBlock()) ? provider.getCapability(level, pos, state, be, ctx) : null);
    }
}
