// Stand-in for Create: a piece of a smart block entity, ticked, saved and synced with it.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class BlockEntityBehaviour {
    public final SmartBlockEntity blockEntity;

    protected BlockEntityBehaviour(SmartBlockEntity be) { this.blockEntity = be; }

    public abstract BehaviourType<?> getType();

    public void initialize() { }
    public void tick() { }
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { }
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { }
    public void unload() { }
    public void destroy() { }
}
