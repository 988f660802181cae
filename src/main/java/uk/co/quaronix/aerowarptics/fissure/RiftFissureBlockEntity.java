package uk.co.quaronix.aerowarptics.fissure;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * A fissure's reservoir of rift essence and the collar harnessing it.
 *
 * <p>A natural fissure rolls its reservoir between the configured least and most the first time it
 * ticks. Bled dry, it seals, leaving a Scar Heart behind. A conjured fissure (torn by a sunderer)
 * holds what it was given and stays open only so long unharnessed; it seals with no Scar Heart.</p>
 */
public class RiftFissureBlockEntity extends SmartBlockEntity {
    /** Ticks a fissure takes to seal once it starts. */
    public static final int SEAL_TICKS = 100;
    /** The gape an unharnessed fissure rests at. */
    public static final float RESTING_GAPE = 0.4F;

    private int reservoir;
    private int original;
    @Nullable
    private BlockPos harnessedBy;
    private boolean conjured;
    /** Ticks a conjured fissure still stays open while unharnessed. */
    private long unsettled;
    /** Ticks left until the fissure is sealed; 0 while not sealing. */
    private int sealing;
    /** Ticks the fissure is still shown to everyone, goggles or not. */
    private int revealed;
    private float gape = RESTING_GAPE;

    public RiftFissureBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_FISSURE.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) {
            if (revealed > 0) revealed--;
            return;
        }
        // A natural fissure rolls its reservoir once, the first time it ticks.
        if (!conjured && original == 0) {
            int least = AWConfig.FISSURE_RESERVOIR_LEAST.get();
            int most = Math.max(least, AWConfig.FISSURE_RESERVOIR_MOST.get());
            original = least + level.getRandom().nextInt(most - least + 1);
            reservoir = original;
            Trace.log("fissure", "fissure at {} holds {} mB", Trace.pos(worldPosition), original);
            sync();
        }
        if (revealed > 0 && --revealed == 0) sync();
        if (sealing > 0) {
            if (--sealing == 0) seal();
            return;
        }
        // An unharnessed conjured fissure gutters shut when its time runs out.
        if (conjured && harnessedBy == null && unsettled > 0 && --unsettled == 0) {
            Trace.log("fissure", "conjured fissure at {} was never settled: sealing", Trace.pos(worldPosition));
            beginSealing();
        }
    }

    private void beginSealing() {
        sealing = SEAL_TICKS;
        sync();
    }

    /** Closes the fissure: a natural one leaves its Scar Heart behind. */
    private void seal() {
        Trace.log("fissure", "fissure at {} sealed", Trace.pos(worldPosition));
        BlockPos pos = worldPosition;
        if (!conjured) Block.popResource(level, pos, new ItemStack(AWItems.SCAR_HEART.get()));
        level.removeBlock(pos, false);
    }

    @Nullable
    public BlockPos harnessedBy() {
        return harnessedBy;
    }

    public boolean isHarnessed() {
        return harnessedBy != null;
    }

    public boolean isSealing() {
        return sealing > 0;
    }

    public boolean isConjured() {
        return conjured;
    }

    /** Rift essence still in the reservoir, in mB. */
    public int reservoir() {
        return reservoir;
    }

    /** What the reservoir held when the fissure opened, in mB. */
    public int original() {
        return original;
    }

    /** Binds the fissure to the collar at {@code collar}. */
    public void harness(BlockPos collar) {
        harnessedBy = collar.immutable();
        sync();
    }

    /** Frees the fissure from its collar; it settles back to its resting gape. */
    public void release() {
        harnessedBy = null;
        gape = RESTING_GAPE;
        sync();
    }

    /** How wide the tear is drawn, 0..1. */
    public void gape(float width) {
        float clamped = Math.max(0, Math.min(1, width));
        if (clamped == gape) return;
        gape = clamped;
        sync();
    }

    public float gape() {
        return gape;
    }

    /**
     * Draws {@code amount} mB out of the reservoir. Returns true once the reservoir is dry; a dry
     * fissure starts sealing.
     */
    public boolean bleed(int amount) {
        reservoir = Math.max(0, reservoir - Math.max(0, amount));
        if (reservoir == 0 && sealing == 0) {
            Trace.log("fissure", "fissure at {} bled dry: sealing", Trace.pos(worldPosition));
            beginSealing();
        } else {
            setChanged();
        }
        return reservoir == 0;
    }

    /**
     * Used up by a meltdown, which replaces the block next: the reservoir empties and no sealing
     * runs, so nothing is left behind.
     */
    public void consume() {
        reservoir = 0;
        harnessedBy = null;
        sealing = 0;
        setChanged();
    }

    /** Opens this as a conjured fissure holding {@code essence} mB, open unharnessed for {@code ticks}. */
    public void conjure(int essence, long ticks) {
        conjured = true;
        original = essence;
        reservoir = essence;
        unsettled = Math.max(1, ticks);
        sync();
    }

    /** Shows the fissure to everyone for {@code ticks}. */
    public void reveal(int ticks) {
        revealed = Math.max(revealed, ticks);
        sync();
    }

    /** Whether everyone sees the fissure just now, goggles or not. */
    public boolean isRevealed() {
        return revealed > 0;
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Reservoir", reservoir);
        tag.putInt("Original", original);
        if (harnessedBy != null) tag.put("HarnessedBy", NbtUtils.writeBlockPos(harnessedBy));
        tag.putBoolean("Conjured", conjured);
        tag.putLong("Unsettled", unsettled);
        tag.putInt("Sealing", sealing);
        tag.putInt("Revealed", revealed);
        tag.putFloat("Gape", gape);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        reservoir = tag.getInt("Reservoir");
        original = tag.getInt("Original");
        harnessedBy = NbtUtils.readBlockPos(tag, "HarnessedBy").orElse(null);
        conjured = tag.getBoolean("Conjured");
        unsettled = tag.getLong("Unsettled");
        sealing = tag.getInt("Sealing");
        revealed = tag.getInt("Revealed");
        gape = tag.contains("Gape") ? tag.getFloat("Gape") : RESTING_GAPE;
    }
}
