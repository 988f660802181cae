package uk.co.quaronix.aerowarptics.modulator;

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
 * Colours the rifts opened beside it: a colour, an accent and a theme, read by the cradle and the
 * plotter next to it. Holds a little rift essence, filled by bucket or pipe.
 */
public class RiftModulatorBlockEntity extends SmartBlockEntity {
    public static final int CAPACITY = 1000;
    /** The colour of a modulator no one has tuned: the cradle's own violet. */
    public static final int DEFAULT_COLOUR = 0x7A2BD8;

    private final FluidTank tank = new FluidTank(CAPACITY, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            if (level != null && !level.isClientSide()) sendData();
        }
    };

    private int colour = DEFAULT_COLOUR;
    private int accentColour = DEFAULT_COLOUR;
    private RiftModulatorTheme theme = RiftModulatorTheme.STANDARD;

    public RiftModulatorBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_MODULATOR.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public IFluidHandler tank() {
        return tank;
    }

    /** The rift's colour, as 0xRRGGBB. */
    public int colour() {
        return colour;
    }

    /** The rift's accent colour, as 0xRRGGBB. */
    public int accentColour() {
        return accentColour;
    }

    public RiftModulatorTheme theme() {
        return theme;
    }

    /** Moves on to the next theme and returns it. */
    RiftModulatorTheme cycleTheme() {
        theme = theme.next();
        setChanged();
        sendData();
        return theme;
    }

    /** Takes a dye's colour, as 0xRRGGBB: the accent, or else the colour. */
    void dye(int rgb, boolean accent) {
        if (accent) {
            accentColour = rgb;
        } else {
            colour = rgb;
        }
        setChanged();
        sendData();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("Colour", colour);
        tag.putInt("Accent", accentColour);
        tag.putString("Theme", theme.getSerializedName());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        colour = tag.contains("Colour") ? tag.getInt("Colour") : DEFAULT_COLOUR;
        accentColour = tag.contains("Accent") ? tag.getInt("Accent") : DEFAULT_COLOUR;
        theme = RiftModulatorTheme.byName(tag.getString("Theme"));
    }
}
