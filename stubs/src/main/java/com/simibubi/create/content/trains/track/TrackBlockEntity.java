// Stand-in for Create: the block entity of a portal track end, holding the track it is bound to in another dimension.
package com.simibubi.create.content.trains.track;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Create's track block entity is a smart block entity that also holds curved connections; this
 * stub keeps only the portal binding, saved to disk.
 */
public class TrackBlockEntity extends BlockEntity {
    public Pair<ResourceKey<Level>, BlockPos> boundLocation;

    public TrackBlockEntity(BlockPos pos, BlockState state) {
        super(com.simibubi.create.AllBlockEntityTypes.TRACK, pos, state);
    }

    public void bind(ResourceKey<Level> dimension, BlockPos pos) {
        boundLocation = Pair.of(dimension, pos.immutable());
        setChanged();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (boundLocation == null) return;
        tag.putString("BoundDimension", boundLocation.getFirst().location().toString());
        tag.putLong("BoundLocation", boundLocation.getSecond().asLong());
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        boundLocation = tag.contains("BoundDimension")
                ? Pair.of(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("BoundDimension"))),
                        BlockPos.of(tag.getLong("BoundLocation")))
                : null;
    }
}
