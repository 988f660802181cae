// Stand-in for Create: a block entity made of behaviours, with a lazy tick and a client sync through sendData.
package com.simibubi.create.foundation.blockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;
    private boolean unloaded;
    protected int lazyTickRate = 10;
    protected int lazyTickCounter;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        for (BlockEntityBehaviour b : list) behaviours.put(b.getType(), b);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    /** Runs once, on the first tick after the block entity has a level. */
    public void initialize() {
        for (BlockEntityBehaviour b : behaviours.values()) b.initialize();
    }

    public void tick() {
        if (!initialized && hasLevel()) {
            initialized = true;
            initialize();
        }
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
        for (BlockEntityBehaviour b : new ArrayList<>(behaviours.values())) b.tick();
    }

    /** Runs every lazyTickRate ticks, starting with the first. */
    public void lazyTick() {
    }

    /** Saves the block entity; clientPacket is true for what goes to the client copy. */
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours.values()) b.write(tag, registries, clientPacket);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours.values()) b.read(tag, registries, clientPacket);
    }

    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag, registries, false);
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    /** Sends this block entity's client data to the clients that see it. */
    public void sendData() {
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public void notifyUpdate() {
        setChanged();
        sendData();
    }

    /** The block was broken: behaviours let go of what they hold (remove() follows as the block entity goes). */
    public void destroy() {
        for (BlockEntityBehaviour b : behaviours.values()) b.destroy();
    }

    /** The block entity left the level for good (not by unloading). */
    public void remove() {
    }

    /** The block entity left the level, unloaded or removed. */
    public void invalidate() {
        for (BlockEntityBehaviour b : behaviours.values()) b.unload();
    }

    @Override
    public void setRemoved() {
        boolean was = isRemoved();
        super.setRemoved();
        if (was) return;
        if (!unloaded) remove();
        invalidate();
    }

    @Override
    public void onChunkUnloaded() {
        unloaded = true;
        super.onChunkUnloaded();
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }
}
