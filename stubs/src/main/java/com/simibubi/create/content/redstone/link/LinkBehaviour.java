// Stand-in for Create: a redstone link: two frequency items and a signal sent to (or got from) the same pair.
package com.simibubi.create.content.redstone.link;

import java.util.function.IntSupplier;

import com.mojang.datafixers.util.Pair;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class LinkBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<LinkBehaviour> TYPE = new BehaviourType<>("redstone_link");

    private final Pair<ValueBoxTransform, ValueBoxTransform> slots;
    private final IntSupplier signal;
    private int transmitted;

    private LinkBehaviour(SmartBlockEntity be, Pair<ValueBoxTransform, ValueBoxTransform> slots, IntSupplier signal) {
        super(be);
        this.slots = slots;
        this.signal = signal;
    }

    public static LinkBehaviour transmitter(SmartBlockEntity be, Pair<ValueBoxTransform, ValueBoxTransform> slots, IntSupplier signal) {
        return new LinkBehaviour(be, slots, signal);
    }

    /** Reads the signal again and sends it on this frequency. */
    public void notifySignalChange() {
        // The value is only stored here and this stub sends nothing, unlike Create, which passes
        // the change on to the redstone link network for the frequency pair.
        transmitted = signal.getAsInt();
    }

    public int getTransmittedStrength() { return transmitted; }

    @Override
    public void initialize() { notifySignalChange(); }

    @Override
    public BehaviourType<?> getType() { return TYPE; }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("Transmitted", transmitted);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        transmitted = tag.getInt("Transmitted");
    }
}
