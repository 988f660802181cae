package uk.co.quaronix.aerowarptics.siphon;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.weather.RiftStorm;

/**
 * The Spatial Siphon: aboard a ship under a raging rift storm it catches the rifts' essence. Each catch
 * is one draught per ship, pooled over every siphon aboard and poured into their tanks in turn; the
 * farther the ship is from the world's centre, the richer the draught may be.
 */
public class SpatialSiphonBlockEntity extends SmartBlockEntity {
    public static final int CAPACITY = 2000;
    /** Ticks between catches. */
    public static final int CATCH_TICKS = 100;

    /** Shared by every siphon, so that a ship's draught is poured out once each catch. */
    private static final RainLedger RAIN = new RainLedger();

    private final FluidTank tank = new FluidTank(CAPACITY, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            if (level != null && !level.isClientSide()) sendData();
        }
    };

    public SpatialSiphonBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.SPATIAL_SIPHON.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public IFluidHandler tank() {
        return tank;
    }

    @Override
    public void tick() {
        if (Airship.orphaned(this)) return;
        super.tick();
        if (!(level instanceof ServerLevel server) || server.getGameTime() % CATCH_TICKS != 0) return;
        Airship airship = Airship.containing(this);
        if (airship == null || !airship.isActive() || !RiftStorm.ragingOver(server)) return;
        long period = server.getGameTime() / CATCH_TICKS;
        RAIN.forgetBefore(period);

        // The first siphon of a ship to tick this catch pours the ship's draught over all of them.
        List<SpatialSiphonBlockEntity> siphons = airship.machines(SpatialSiphonBlockEntity.class);
        int[] rooms = new int[siphons.size()];
        int room = 0;
        for (int i = 0; i < rooms.length; i++) {
            FluidTank other = siphons.get(i).tank;
            rooms[i] = other.getCapacity() - other.getFluidAmount();
            room += rooms[i];
        }
        Vector3dc at = airship.position();
        int draught = SiphonPool.draught(Math.sqrt(at.x() * at.x() + at.z() * at.z()),
                server.random.nextDouble(), server.random.nextDouble());
        int granted = RAIN.take(airship.uuid(), period, room, draught);
        if (granted <= 0) return;
        int[] took = SiphonPool.pour(granted, rooms);
        for (int i = 0; i < took.length; i++) {
            if (took[i] > 0) siphons.get(i).tank.fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), took[i]),
                    IFluidHandler.FluidAction.EXECUTE);
        }
        Trace.log(Trace.SIPHON, "{} caught {} mB of a {} mB draught over {} siphons", airship.name(), granted, draught,
                siphons.size());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        tank.readFromNBT(registries, tag.getCompound("Tank"));
    }
}
