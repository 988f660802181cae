/*
 * Gives the button a redstone link transmitter whose strength mirrors the block's POWERED
 * property, with two frequency slots placed on the pedestal's pads. The block calls signalChanged
 * after every POWERED change so the link pushes the new value.
 */
package uk.co.quaronix.aerowarptics.button;

import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

public class PedestalButtonBlockEntity extends SmartBlockEntity {
    private LinkBehaviour link;

    public PedestalButtonBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.PEDESTAL_BUTTON.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // makeSlots builds the first and second slot from the constructor; the transmitter polls
        // signal() for its strength.
        link = LinkBehaviour.transmitter(this, ValueBoxTransform.Dual.makeSlots(PedestalFrequencySlot::new), this::signal);
        behaviours.add(link);
    }

    private int signal() {
        BlockState state = getBlockState();
        // The property check makes the strength 0 rather than throwing if the state here is not a
        // pedestal button.
        return state.hasProperty(PedestalButtonBlock.POWERED) && state.getValue(PedestalButtonBlock.POWERED) ? 15 : 0;
    }

    void signalChanged() {
        // link is null until addBehaviours has run, so an early call is ignored.
        if (link != null)
            link.notifySignalChange();
    }
}
