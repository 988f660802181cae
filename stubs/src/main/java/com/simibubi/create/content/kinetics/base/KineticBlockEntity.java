// Stand-in for Create: a block entity that turns with a kinetic network and puts stress on it.
package com.simibubi.create.content.kinetics.base;

import java.util.List;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    private static long nextNetwork = 1;

    protected float speed;
    /** Where this block takes its rotation from; null when nothing turns it. */
    public BlockPos source;
    protected KineticNetwork network;
    protected float lastStressApplied;
    protected boolean overStressed;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level != null && !level.isClientSide && network != null) {
            boolean over = network.isOverStressed();
            if (over != overStressed) {
                float before = getSpeed();
                overStressed = over;
                onSpeedChanged(before);
                sendData();
            }
        }
    }

    /** The speed this block turns at: zero while its network is over-stressed. */
    public float getSpeed() { return overStressed ? 0 : speed; }

    /** The speed the network gives, whether or not it can carry the stress. */
    public float getTheoreticalSpeed() { return speed; }

    /**
     * The host's hook for what a kinetic network does: the block turns at this speed (0: it stops),
     * taking its rotation from a source with room for its stress.
     */
    public void setSpeed(float speed) {
        float before = getSpeed();
        if (speed != 0 && network == null) {
            source = worldPosition;
            network = new KineticNetwork(nextNetwork++, Float.MAX_VALUE);
            this.speed = speed;
            network.add(this);
        } else if (speed == 0 && network != null) {
            network.remove(this);
            network = null;
            source = null;
        }
        this.speed = speed;
        overStressed = network != null && network.isOverStressed();
        if (before != getSpeed()) onSpeedChanged(before);
        setChanged();
        sendData();
    }

    public void onSpeedChanged(float previousSpeed) {
    }

    /** Changes the block's state, letting go of the network and rejoining it if its connections change. */
    public static void switchToBlockState(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) return;
        BlockState old = level.getBlockState(pos);
        boolean same = old.getBlock() instanceof KineticBlock block && block.areStatesKineticallyEquivalent(old, state);
        if (!same && level.getBlockEntity(pos) instanceof KineticBlockEntity before) before.detachKinetics();
        level.setBlock(pos, state, 3);
        if (!same && level.getBlockEntity(pos) instanceof KineticBlockEntity after) after.attachKinetics();
    }

    public boolean hasSource() { return source != null; }
    public boolean hasNetwork() { return network != null; }
    public KineticNetwork getOrCreateNetwork() { return network; }
    public boolean isOverStressed() { return overStressed; }

    /** Forgets where the rotation came from: the block stops. */
    public void removeSource() {
        float before = getSpeed();
        source = null;
        speed = 0;
        if (network != null) network.remove(this);
        network = null;
        overStressed = false;
        if (before != 0) onSpeedChanged(before);
        sendData();
    }

    /** Leaves the network. */
    public void detachKinetics() {
        if (network != null) network.remove(this);
    }

    /** Rejoins the network it takes rotation from, if any. */
    public void attachKinetics() {
        if (network != null && source != null) network.add(this);
    }

    /** The block the stress values are kept under. */
    public Block getStressConfigKey() { return getBlockState().getBlock(); }

    /** Stress per rpm this block puts on its network. */
    public float calculateStressApplied() {
        float impact = (float) BlockStressValues.getImpact(getStressConfigKey());
        lastStressApplied = impact;
        return impact;
    }

    @Override
    public void remove() {
        detachKinetics();
        super.remove();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        if (source != null) tag.put("Source", NbtUtils.writeBlockPos(source));
        if (clientPacket && overStressed) tag.putBoolean("Overstressed", true);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        float before = getSpeed();
        speed = tag.getFloat("Speed");
        source = NbtUtils.readBlockPos(tag, "Source").orElse(null);
        if (clientPacket) {
            overStressed = tag.getBoolean("Overstressed");
            if (level != null && before != getSpeed()) onSpeedChanged(before);
        } else if (source != null && speed != 0 && network == null) {
            network = new KineticNetwork(nextNetwork++, Float.MAX_VALUE);
            network.add(this);
        }
        super.read(tag, registries, clientPacket);
    }

    /** Goggles: the stress this block puts on its network. */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        float impact = calculateStressApplied();
        if (impact == 0 || getTheoreticalSpeed() == 0) return false;
        tooltip.add(Component.literal("    Kinetic stress impact:"));
        tooltip.add(Component.literal("     " + String.format("%.1f", impact * Math.abs(getTheoreticalSpeed())) + "su")
                .withStyle(ChatFormatting.AQUA));
        return true;
    }
}
