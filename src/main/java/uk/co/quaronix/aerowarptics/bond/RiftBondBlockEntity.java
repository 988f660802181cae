package uk.co.quaronix.aerowarptics.bond;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * A placed bond. While it stands in a server level it is registered in the
 * {@link RiftBonds} ledger under the bond it is tuned to.
 */
public class RiftBondBlockEntity extends BlockEntity {
    private static final String BOND = "Bond";

    /** The bond this block is tuned to */
    @Nullable
    private UUID bond;

    public RiftBondBlockEntity(final BlockPos pos, final BlockState state) {
        super(AWBlockEntities.RIFT_BOND.get(), pos, state);
    }

    @Nullable
    public UUID bond() {
        return this.bond;
    }

    /**
     * Tune the block to a bond. Changing it moves the block in the ledger too, so
     * re-tuning never leaves it behind under the old bond
     *
     * @param to The bond to tune to
     */
    public void tune(final UUID to) {
        // Re-tuning to the same bond changes nothing and does not mark the block changed. A null
        // target throws here.
        if (to.equals(this.bond)) {
            return;
        }

        // Leaves the old bond before joining the new one, so the block never stands under two
        // bonds.
        if (this.standing() && this.bond != null) {
            RiftBonds.leave(this.bond, this);
        }

        this.bond = to;
        if (this.standing()) {
            RiftBonds.join(to, this);
        }
        this.setChanged();
    }

    /** Only a block standing in a live server level takes its place in the ledger */
    private boolean standing() {
        // Client-side, levelless and removed blocks never enter the ledger.
        return this.level != null && !this.level.isClientSide && !this.isRemoved();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.standing() && this.bond != null) {
            RiftBonds.join(this.bond, this);
        }
    }

    @Override
    public void setRemoved() {
        // This does not test isRemoved, which would already hold once super.setRemoved runs.
        // Leaving first keeps the ledger free of removed blocks.
        if (this.level != null && !this.level.isClientSide && this.bond != null) {
            RiftBonds.leave(this.bond, this);
        }
        super.setRemoved();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (this.standing() && this.bond != null) {
            // Back in place: rejoin the ledger
            RiftBonds.join(this.bond, this);
        }
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An unbonded block writes no tag. Loading such a tag leaves the current bond as it was
        // rather than clearing it.
        if (this.bond != null) {
            tag.putUUID(RiftBondBlockEntity.BOND, this.bond);
        }
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        final UUID read = tag.hasUUID(RiftBondBlockEntity.BOND) ? tag.getUUID(RiftBondBlockEntity.BOND) : null;

        // Through tune rather than the field, so the ledger follows the loaded bond
        if (read != null) {
            // While loading, the level may still be unset, so tune only sets the field. onLoad
            // then performs the join.
            this.tune(read);
        }
    }
}
