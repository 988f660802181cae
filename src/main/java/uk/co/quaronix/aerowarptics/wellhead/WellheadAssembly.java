package uk.co.quaronix.aerowarptics.wellhead;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlock;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlockEntity;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Decides whether a collar's wellhead frame is in place, and forms or takes apart the frame
 * to match.
 *
 * <p>Forming harnesses the fissure at the frame's centre to the collar; taking the frame
 * apart restores the replaced blocks and releases the fissure.</p>
 */
public final class WellheadAssembly {

    /**
     * Holds static methods only; never instantiated.
     */
    private WellheadAssembly() {}

    /**
     * The result of surveying a collar's frame: which condition failed, at what radius, and
     * at which block, if any.
     */
    public record Survey(WellheadFailure failure, int radius, @Nullable BlockPos culprit) {

        static Survey refused(WellheadFailure failure, int radius, @Nullable BlockPos culprit) {
            // The culprit is kept immutable so a mutable position passed in cannot change the
            // survey afterwards.
            return new Survey(failure, radius, culprit == null ? null : culprit.immutable());
        }

        public @Nullable BlockPos culprit() {
            return this.culprit;
        }

    }

    /**
     * Surveys a collar against the frame geometry, finding its fissure on the way. Reads the
     * world only; the first failed condition is the one reported.
     */
    public static Survey survey(Level level, RiftCollarBlockEntity collar) {
        // Checks run in a fixed order and the first failure returns, so that order decides which
        // failure a player is shown.
        BlockPos at = collar.getBlockPos();
        Direction side = collar.side();

        // No wellhead forms aboard an airship or inside a hold's plot.
        if (Airship.containing(collar) != null || (level instanceof ServerLevel server && Holds.inPlot(server, at))) {
            return Survey.refused(WellheadFailure.ABOARD_SHIP, 0, null);
        }

        // Nor inside a scar zone or over a meltdown.
        if (level instanceof ServerLevel server && (ScarZones.within(server, at) || Meltdowns.over(server, at))) {
            return Survey.refused(WellheadFailure.IN_SCAR_ZONE, 0, null);
        }

        // The predicate reports whether a fissure block lies the given number of blocks behind the
        // collar, against its facing. A result of 0 means none was found.
        int radius = WellheadStructure.radius(back ->
                level.getBlockState(at.relative(side, -back)).getBlock() instanceof RiftFissureBlock
        );

        if (radius == 0) {
            return Survey.refused(WellheadFailure.NO_FISSURE, 0, null);
        }

        BlockPos centre = WellheadStructure.centre(at, side, radius);

        // A fissure block without its block entity counts as no fissure; the radius is reported as
        // 0.
        if (!(level.getBlockEntity(centre) instanceof RiftFissureBlockEntity fissure)) {
            return Survey.refused(WellheadFailure.NO_FISSURE, 0, null);
        }

        if (fissure.isSealing()) {
            return Survey.refused(WellheadFailure.FISSURE_SEALING, radius, centre);
        }

        // A fissure harnessed by another collar is taken.
        if (fissure.isHarnessed() && !at.equals(fissure.harnessedBy())) {
            return Survey.refused(WellheadFailure.FISSURE_TAKEN, radius, centre);
        }

        WellheadTier crystal = collar.crystalTier();

        // A missing crystal fails the same way as a weak one; there is no culprit block, since the
        // crystal is not in the world.
        if (crystal == null || !crystal.permits(WellheadTier.ofRadius(radius))) {
            return Survey.refused(WellheadFailure.CRYSTAL_TOO_WEAK, radius, null);
        }

        // The interior is checked before the shell, so a problem inside the frame is reported
        // before an incomplete shell.
        for (Vec3i offset : WellheadStructure.interior(radius)) {
            BlockPos pos = centre.offset(offset);
            BlockState state = level.getBlockState(pos);

            // A second fissure inside the frame is refused; anything else but air blocks it.
            if (state.getBlock() instanceof RiftFissureBlock) {
                return Survey.refused(WellheadFailure.SECOND_FISSURE, radius, pos);
            }

            if (!state.isAir()) {
                return Survey.refused(WellheadFailure.INTERIOR_BLOCKED, radius, pos);
            }
        }

        for (Vec3i offset : WellheadStructure.shell(radius)) {
            BlockPos pos = centre.offset(offset);
            BlockState state = level.getBlockState(pos);

            // A second fissure in the shell is refused as well.
            if (state.getBlock() instanceof RiftFissureBlock) {
                return Survey.refused(WellheadFailure.SECOND_FISSURE, radius, pos);
            }

            // Every shell cell must hold the block its place in the frame calls for.
            if (!fits(state, WellheadStructure.cell(offset, radius, side))) {
                return Survey.refused(WellheadFailure.FRAME_INCOMPLETE, radius, pos);
            }
        }

        return new Survey(WellheadFailure.NONE, radius, null);
    }

    /**
     * Tap and hatch cells are built as warp glass; they only become ports when formed. Any collar
     * block fits a collar cell, and any other kind of cell never fits.
     */
    private static boolean fits(BlockState state, WellheadStructure.Cell cell) {
        return switch (cell) {
            case CASING -> state.is(AWBlocks.RIFT_CASING.get());
            case GLASS, TAP, HATCH -> state.is(AWBlocks.WARP_GLASS.get());
            case COLLAR -> state.getBlock() instanceof RiftCollarBlock;
            default -> false;
        };
    }

    /**
     * Null for collar and any other cells: forming leaves them as they are, and the formed check
     * below skips them.
     */
    private static @Nullable BlockState formed(Vec3i offset, WellheadStructure.Cell cell) {
        return switch (cell) {
            case CASING -> AWBlocks.RIFT_WELLHEAD_PART.get().at(offset, false);
            case GLASS -> AWBlocks.RIFT_WELLHEAD_PART.get().at(offset, true);
            case TAP -> AWBlocks.RIFT_WELLHEAD_PORT.get().at(offset, false);
            case HATCH -> AWBlocks.RIFT_WELLHEAD_PORT.get().at(offset, true);
            default -> null;
        };
    }

    /** Checks a collar already placed, and forms or releases the frame to match the world. */
    public static void check(Level level, RiftCollarBlockEntity collar) {
        if (level.isClientSide) {
            return;
        }

        if (!collar.isFormed()) {
            // Record the survey on the collar; the frame forms only when nothing failed.
            Survey survey = survey(level, collar);
            collar.noteSurvey(survey);

            // Forms at the radius the survey found, so form() works from a radius that has just
            // been checked.
            if (!survey.failure().isFailure()) {
                form(level, collar, survey.radius());
            }

            return;
        }

        // A formed frame is only checked while every shell cell is loaded.
        int radius = collar.radius();
        Direction side = collar.side();
        BlockPos centre = collar.centre();

        // While any shell cell is unloaded, the formed frame is left as it is rather than judged.
        for (Vec3i offset : WellheadStructure.shell(radius)) {
            if (!level.isLoaded(centre.offset(offset))) {
                return;
            }
        }

        // The frame lets go when the centre has no fissure block entity or the fissure names
        // another holder.
        if (!(level.getBlockEntity(centre) instanceof RiftFissureBlockEntity fissure)
                || !collar.getBlockPos().equals(fissure.harnessedBy())) {
            Trace.log("wellhead", "collar at {} lost its fissure at {}: frame let go",
                    Trace.pos(collar.getBlockPos()), Trace.pos(centre));
            unform(level, collar, null);
            return;
        }

        // The crystal must still permit a frame of this radius.
        WellheadTier crystal = collar.crystalTier();

        if (crystal == null || !crystal.permits(WellheadTier.ofRadius(radius))) {
            Trace.log("wellhead", "collar at {} has no crystal for a frame of radius {}: frame let go",
                    Trace.pos(collar.getBlockPos()), radius);
            unform(level, collar, null);
            return;
        }

        // Every formed shell cell must still hold its formed block.
        for (Vec3i offset : WellheadStructure.shell(radius)) {
            WellheadStructure.Cell cell = WellheadStructure.cell(offset, radius, side);
            BlockState expected = formed(offset, cell);

            // Block states are shared instances, so != catches any change of block or property,
            // not just a different block.
            if (expected != null && level.getBlockState(centre.offset(offset)) != expected) {
                Trace.log("wellhead", "collar at {} found {} where its frame should be: frame let go",
                        Trace.pos(collar.getBlockPos()), Trace.pos(centre.offset(offset)));
                unform(level, collar, null);
                return;
            }
        }
    }

    private static void form(Level level, RiftCollarBlockEntity collar, int radius) {
        BlockPos at = collar.getBlockPos();
        Direction side = collar.side();
        BlockPos centre = WellheadStructure.centre(at, side, radius);

        // Re-checks the fissure block entity, since the survey alone does not guarantee it;
        // without one nothing is changed.
        if (!(level.getBlockEntity(centre) instanceof RiftFissureBlockEntity fissure)) {
            return;
        }

        fissure.harness(at);
        collar.setRadius(radius);

        BlockState lit = level.getBlockState(centre).setValue(RiftFissureBlock.HARNESSED, true);
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(centre, lit, 3);

        for (Vec3i offset : WellheadStructure.shell(radius)) {
            BlockState part = formed(offset, WellheadStructure.cell(offset, radius, side));

            if (part != null) {
                level.setBlock(centre.offset(offset), part, 3);
            }
        }

        BlockState revealed = level.getBlockState(at).setValue(RiftCollarBlock.FORMED, true);
        level.setBlock(at, revealed, 3);

        // Pitch rises with size: radius 2 gives 1.1, radius 5 gives 1.4.
        level.playSound(null, at, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.6f, 0.9f + 0.1f * radius);

        if (level instanceof ServerLevel server) {
            AWCriteria.wellhead(server, at, "formed", 24.0);

            // A conjured fissure also counts for the sunderer criterion.
            if (fissure.isConjured()) {
                AWCriteria.sunderer(server, at, "held", 24.0);
            }
        }

        Trace.log("wellhead", "collar at {} formed a frame of radius {} round the fissure at {} ({} mB of {})",
                Trace.pos(at), radius, Trace.pos(centre), fissure.reservoir(), fissure.original());
    }

    /**
     * Takes the frame apart: every loaded shell part regains the block it replaced, the
     * fissure is released and the collar returns to its unformed state.
     *
     * @param gone a shell position already taken out of the world, which is not restored
     */
    public static void unform(Level level, RiftCollarBlockEntity collar, @Nullable BlockPos gone) {
        // A no-op on clients and on an unformed collar, so repeated calls do nothing.
        if (level.isClientSide || !collar.isFormed()) {
            return;
        }

        // The radius and centre are read before the radius is cleared, because the shell walk
        // below needs them.
        int radius = collar.radius();
        BlockPos at = collar.getBlockPos();
        BlockPos centre = collar.centre();

        collar.setRadius(0);

        for (Vec3i offset : WellheadStructure.shell(radius)) {
            BlockPos pos = centre.offset(offset);

            // The breached position is not put back, and unloaded cells are left untouched.
            if (pos.equals(gone) || !level.isLoaded(pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);

            // Only shell blocks are turned back into what they replaced; anything else in a shell
            // cell stays.
            if (state.getBlock() instanceof WellheadShellBlock shell) {
                level.setBlock(pos, shell.original(state), 3);
            }
        }

        // The fissure is released only if this collar holds it.
        if (level.getBlockEntity(centre) instanceof RiftFissureBlockEntity fissure
                && at.equals(fissure.harnessedBy())) {
            fissure.release();

            BlockState loose = level.getBlockState(centre);

            if (loose.getBlock() instanceof RiftFissureBlock) {
                level.setBlock(centre, loose.setValue(RiftFissureBlock.HARNESSED, false), 3);
            }
        }

        // The collar itself, if still standing, drops its formed state.
        BlockState state = level.getBlockState(at);

        // The collar block may already be gone, for example when it was the block taken out.
        if (state.getBlock() instanceof RiftCollarBlock && state.getValue(RiftCollarBlock.FORMED)) {
            level.setBlock(at, state.setValue(RiftCollarBlock.FORMED, false), 3);
        }

        level.playSound(null, at, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.6f, 0.9f);
    }

    /**
     * The frame has been breached: a block was taken out of it. Tells the collar, then takes
     * the frame apart without restoring the missing block.
     */
    public static void breach(Level level, RiftCollarBlockEntity collar, BlockPos gone) {
        if (level.isClientSide || !collar.isFormed()) {
            return;
        }

        Trace.log("wellhead", "collar at {} breached: the block at {} was taken out of its frame",
                Trace.pos(collar.getBlockPos()), Trace.pos(gone));

        // The collar hears of the breach before the frame is taken apart, while it is still
        // formed.
        collar.onBreached();
        unform(level, collar, gone);
    }

}
