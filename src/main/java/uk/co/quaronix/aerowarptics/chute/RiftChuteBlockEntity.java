/*
 * A chute's store: a fluid tank and a one-slot item handler, handed out through tank and mouth. A
 * change made through either handler marks the block entity as changed. write and read save and
 * load both under the keys "Tank" and "Mouth".
 */
package uk.co.quaronix.aerowarptics.chute;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * The Rift Chute's store: a fluid tank and an item mouth that pipes, funnels and hoppers fill and
 * empty. Nothing in the mod pairs a ground chute with one aboard yet, so each chute keeps its own.
 */
public class RiftChuteBlockEntity extends SmartBlockEntity {
    /**
     * The tank's capacity in millibuckets: one bucket.
     */
    public static final int CAPACITY = 1000;

    private final FluidTank tank = new FluidTank(CAPACITY) {
        @Override
        protected void onContentsChanged() {
            // Marks the block entity as changed so the new contents are saved with the chunk.
            setChanged();
        }
    };

    /**
     * A single slot, so the chute holds one stack at a time.
     */
    private final ItemStackHandler mouth = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    public RiftChuteBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_CHUTE.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public IFluidHandler tank() {
        // Returns the live tank, so any fill or drain through it changes the stored contents and
        // triggers setChanged.
        return tank;
    }

    public IItemHandler mouth() {
        return mouth;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        // These keys must match those read back below.
        tag.put("Mouth", mouth.serializeNBT(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing key gives an empty compound rather than null, so an entity saved without these
        // tags still loads.
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        mouth.deserializeNBT(registries, tag.getCompound("Mouth"));
    }
}
