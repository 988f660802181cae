package uk.co.quaronix.aerowarptics.collapse;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * A grid cell around a relic floor.
 * <p>
 * It gives the network a kinetic connection point at its position, and
 * {@link #calculateStressApplied} answers from the floor's load.
 */
public class RelicBaseBlockEntity extends KineticBlockEntity {
    /** Stress has to be re-reported to the network on the next tick. */
    private boolean retell = true;
    /** Stray kinetic links have been dropped once after loading. */
    private boolean settled;

    public RelicBaseBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RELIC_BASE.get(), pos, state);
    }

    // == Machine ==

    @Override
    public float calculateStressApplied() {
        // Reads the master every time instead of storing anything.
        float impact = RelicFloor.load(this, masterPos());
        // The cached value is kept equal to what is reported.
        this.lastStressApplied = impact;
        return impact;
    }

    /**
     * Marks this cell to re-report its stress on the next server tick.
     */
    void retell() {
        this.retell = true;
    }

    @Override
    public void tick() {
        super.tick();
        // Settling and re-reporting happen only on the server, after the super tick.
        if (level == null || level.isClientSide)
            return;

        // The flag is not saved, so this runs on the first server tick of each new instance,
        // including after every load.
        if (!settled) {
            settled = true;
            RelicFloor.dropStrayLinks(this);
        }

        // The flag is cleared before telling, so a retell() during the tell is kept for the next
        // tick.
        if (retell) {
            retell = false;
            RelicFloor.tell(this);
        }
    }

    /** A speed change makes every input of the floor re-report its stress. */
    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        BlockPos master = masterPos();
        // An orphaned cell has no floor to notify.
        if (master != null)
            RelicFloor.changed(level, master);
    }

    // == Master ==

    /**
     * The master's position, or null when this cell no longer belongs to a standing floor.
     */
    @Nullable
    public BlockPos masterPos() {
        BlockState state = getBlockState();
        // Null when there is no level, when the block is no longer a RelicBaseBlock, or when the
        // master is gone.
        if (level != null && state.getBlock() instanceof RelicBaseBlock base && base.stillValid(level, worldPosition, state))
            return RelicBaseBlock.master(worldPosition, state);
        return null;
    }

    // == Goggles ==
    // Describes the master where it has goggle information.

    @Nullable
    public BlockEntity master() {
        BlockPos master = masterPos();
        // Also null when the master position has no block entity.
        return master == null ? null : level.getBlockEntity(master);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Without a master that has goggle information, the cell's own kinetic readout is shown.
        return master() instanceof IHaveGoggleInformation machine
                ? machine.addToGoggleTooltip(tooltip, isPlayerSneaking)
                : super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    /** The plain kinetic readout of this cell, without forwarding to the master. */
    public boolean kineticGoggles(List<Component> tooltip, boolean isPlayerSneaking) {
        // RelicFloor.goggles calls this rather than addToGoggleTooltip, which would forward back
        // to the master.
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }
}
