// Stand-in for Create: a number on a block that players scroll between bounds; saved and synced.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class ScrollValueBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ScrollValueBehaviour> TYPE = new BehaviourType<>("scroll_value");

    public final Component label;
    public final ValueBoxTransform slotPositioning;
    public int value;
    protected int min = 0;
    protected int max = 1;

    public ScrollValueBehaviour(Component label, SmartBlockEntity be, ValueBoxTransform slot) {
        super(be);
        this.label = label;
        this.slotPositioning = slot;
    }

    public ScrollValueBehaviour between(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    /**
     * Create also runs the callback set with withCallback on each change; this stub has no
     * callback and only clamps, stores, marks changed and syncs.
     */
    public void setValue(int value) {
        value = Math.max(min, Math.min(max, value));
        if (value == this.value) return;
        this.value = value;
        blockEntity.setChanged();
        blockEntity.sendData();
    }

    public int getValue() { return value; }

    @Override
    public BehaviourType<?> getType() { return TYPE; }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("ScrollValue", value);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        value = tag.getInt("ScrollValue");
    }
}
