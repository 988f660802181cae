/*
 * Holds the essence tank of the rift probe. The tank takes only rift essence, up to CAPACITY. Each
 * change marks the block entity for saving and, on the server, sends its data to clients. The tank
 * is stored under the "Tank" key, and that same key is used when reading saves and client packets.
 */
package uk.co.quaronix.aerowarptics.probe;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWFluids;

/**
 * The Rift Probe: holds the rift essence its soundings burn, filled by bucket
 * or pipe.
 */
public class RiftProbeBlockEntity extends SmartBlockEntity {
    /**
     * In the tank's fluid units, where one bucket is 1000.
     */
    public static final int CAPACITY = 1000;

    /**
     * The validator refuses any fluid but rift essence, so fills with other fluids move nothing.
     */
    private final FluidTank tank = new FluidTank(CAPACITY, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            // Marks the block entity as changed so the new contents are saved.
            setChanged();
            // level is null before the block entity is placed or loaded, so that case is skipped.
            // The client never sends, because its copy arrives from the server.
            if (level != null && !level.isClientSide()) sendData();
        }
    };

    public RiftProbeBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_PROBE.get(), pos, state);
    }

    /**
     * Adds no Create behaviours; the tank is the only state.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /**
     * Returns the tank itself, so fills and drains through it run onContentsChanged.
     */
    public IFluidHandler tank() {
        return tank;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // clientPacket is not checked, so clients get the full tank contents as well as the save.
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Reads the same "Tank" key that write uses.
        tank.readFromNBT(registries, tag.getCompound("Tank"));
    }
}
