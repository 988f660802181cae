// Stand-in for Create: the behaviour that makes a block entity part of a fluid pipe network.
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>("fluid_transport");

    protected FluidTransportBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() { return TYPE; }
}
