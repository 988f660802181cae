package uk.co.quaronix.aerowarptics.collapse;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a floor's several inputs, as listed by {@link CradleStructure#inputs}, into one
 * machine: which of them drives it, and which of them carries its load.
 */
public final class RelicFloor {
    private RelicFloor() {
    }

    /**
     * The input driving fastest at this tick, or null when none is rotating.
     * <p>
     * Unloaded cells and cells not linked to this master are skipped. The choice between
     * inputs is left to {@link RelicFeed}.
     */
    @Nullable
    public static KineticBlockEntity feeder(@Nullable Level level, BlockPos master) {
        if (level == null)
            return null;

        List<BlockPos> cells = CradleStructure.inputs(master);
        // Skipped slots keep a null input and speed 0, so RelicFeed never picks them. Indices line
        // up with cells.
        KineticBlockEntity[] inputs = new KineticBlockEntity[cells.size()];
        float[] speeds = new float[cells.size()];
        for (int i = 0; i < inputs.length; i++) {
            BlockPos cell = cells.get(i);
            if (!level.isLoaded(cell))
                continue;

            KineticBlockEntity input = null;
            if (cell.equals(master)) {
                // The master's own cell counts only if its block entity is a RelicMaster.
                if (level.getBlockEntity(cell) instanceof KineticBlockEntity self && self instanceof RelicMaster)
                    input = self;
            } else if (level.getBlockEntity(cell) instanceof RelicBaseBlockEntity base
                    && master.equals(base.masterPos()))
                input = base;

            if (input != null) {
                inputs[i] = input;
                speeds[i] = input.getTheoreticalSpeed();
            }
        }

        int feeder = RelicFeed.feeder(speeds);
        return feeder == RelicFeed.NONE ? null : inputs[feeder];
    }

    /** The rotation the floor carries at this tick. */
    public static float speed(@Nullable Level level, BlockPos master) {
        KineticBlockEntity feeder = feeder(level, master);
        // When the master feeds itself, it reports lineSpeed instead of its kinetic speed.
        if (feeder instanceof RelicMaster self)
            return self.lineSpeed();
        return feeder == null ? 0 : feeder.getSpeed();
    }

    /**
     * The stress an input puts onto its network: the floor's full load on the input that
     * currently feeds it, and nothing on the others.
     */
    public static float load(KineticBlockEntity input, @Nullable BlockPos master) {
        if (master != null && input.getLevel() != null
                && input.getLevel().getBlockEntity(master) instanceof RelicMaster machine)
            return feeder(input.getLevel(), master) == input ? machine.relicImpact() : 0;
        return 0;
    }

    /**
     * Re-reports the input's stress to its network.
     */
    public static void tell(KineticBlockEntity input) {
        // Without a network there is nothing to update. calculateStressApplied also refreshes
        // lastStressApplied.
        if (input.hasNetwork())
            input.getOrCreateNetwork()
                    .updateStressFor(input, input.calculateStressApplied());
    }

    /** Adds the feeding input's own readout, where there is one. */
    public static void goggles(@Nullable Level level, BlockPos master, List<Component> tooltip, boolean isPlayerSneaking) {
        KineticBlockEntity feeder = feeder(level, master);
        if (feeder instanceof RelicMaster self)
            self.lineGoggles(tooltip, isPlayerSneaking);
        else if (feeder instanceof RelicBaseBlockEntity base)
            base.kineticGoggles(tooltip, isPlayerSneaking);
    }

    /**
     * Marks every loaded input of the floor to re-report its stress on its next tick.
     */
    public static void changed(@Nullable Level level, BlockPos master) {
        if (level == null || level.isClientSide)
            return;
        // The master's own cell is among the inputs and is marked through RelicMaster.
        for (BlockPos cell : CradleStructure.inputs(master)) {
            if (!level.isLoaded(cell))
                continue;
            if (level.getBlockEntity(cell) instanceof RelicBaseBlockEntity base)
                base.retell();
            else if (level.getBlockEntity(cell) instanceof RelicMaster self)
                self.retell();
        }
    }

    /**
     * Drops every kinetic link, in either direction, across a face where this cell has
     * no shaft.
     */
    public static void dropStrayLinks(KineticBlockEntity cell) {
        Level level = cell.getLevel();
        BlockState state = cell.getBlockState();
        if (level == null || level.isClientSide || !(state.getBlock() instanceof IRotate block))
            return;

        BlockPos pos = cell.getBlockPos();
        for (Direction face : Direction.values()) {
            if (block.hasShaftTowards(level, pos, state, face))
                continue;
            BlockPos next = pos.relative(face);
            // The cell's own source across a shaftless face is dropped.
            if (next.equals(cell.source))
                letGo(cell);
            // A loaded neighbour that takes its rotation from this cell is dropped too.
            if (level.isLoaded(next)
                    && level.getBlockEntity(next) instanceof KineticBlockEntity neighbour
                    && pos.equals(neighbour.source))
                letGo(neighbour);
        }
    }

    private static void letGo(KineticBlockEntity cell) {
        // It leaves the network, forgets its source, and then rejoins without one.
        cell.detachKinetics();
        cell.removeSource();
        cell.attachKinetics();
    }
}
