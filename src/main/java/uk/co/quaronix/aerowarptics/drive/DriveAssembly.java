package uk.co.quaronix.aerowarptics.drive;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.drive.DriveStructure.Frame;

/**
 * Forms and breaks up rift drive assemblies: a drive and the drive extenders around it. An
 * extender belongs to at most one drive at a time.
 */
public final class DriveAssembly {
    private DriveAssembly() {}

    /**
     * The drive at {@code pos}, or the drive the extender at {@code pos} belongs to; null for
     * anything else, or for a drive block entity that has been removed.
     */
    public static @Nullable RiftDriveBlockEntity driveAt(final BlockGetter level, final BlockPos pos) {
        return switch (level.getBlockEntity(pos)) {
            // A removed drive block entity counts as no drive.
            case final RiftDriveBlockEntity drive -> drive.isRemoved() ? null : drive;
            case final DriveExtenderBlockEntity extender -> extender.drive();
            case null, default -> null;
        };
    }

    /**
     * Re-forms the drive at {@code drivePos} on the best frame its usable extenders allow,
     * releasing extenders in cells the new frame no longer covers.
     */
    public static void tryForm(final Level level, final BlockPos drivePos) {
        // Only runs on the server, and only for a live drive at drivePos.
        if (level.isClientSide || !(level.getBlockEntity(drivePos) instanceof RiftDriveBlockEntity drive)
            || drive.isRemoved())
            return;

        final Frame current = drive.frame();
        // Cells are judged by usable, so extenders owned by another drive are never taken.
        final Frame best = DriveStructure.findBest(drivePos, cell -> usable(level, cell, drivePos));
        // Nothing to do while the frame is unchanged and still intact.
        if (best.equals(current) && (!current.isExtended() || intact(level, drive)))
            return;

        // Cells the new frame drops are released before the new frame is claimed. release leaves
        // extenders of other drives alone.
        for (final BlockPos cell : current.cells())
            if (!best.covers(cell))
                release(level, cell, drivePos);

        final List<BlockPos> joining = new ArrayList<>();
        for (final BlockPos cell : best.cells()) {
            // The drive's own cell and cells without an extender block entity are skipped.
            if (cell.equals(drivePos) || !(level.getBlockEntity(cell) instanceof DriveExtenderBlockEntity extender))
                continue;
            extender.setDrive(drivePos);
            // Only extenders not yet formed change state. Formed ones have just been repointed.
            if (!level.getBlockState(cell).getValue(DriveExtenderBlock.FORMED))
                joining.add(cell);
        }

        // Every extender points at the drive before any of them changes state.
        for (final BlockPos cell : joining)
            setFormed(level, cell, true);

        // The frame is stored only after every extender has been claimed.
        drive.setFrame(best);

        // Plays only when the frame is extended and larger than before, not when it shrinks.
        if (best.isExtended() && best.size() > current.size())
            level.playSound(null, drivePos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.6f, 1.2f);
    }

    /**
     * Releases every extender in {@code drive}'s frame that points at it and shrinks the frame to
     * the drive alone.
     *
     * @return the extenders released, for offering to another drive.
     */
    public static List<BlockPos> unform(final Level level, final RiftDriveBlockEntity drive) {
        final Frame frame = drive.frame();
        final List<BlockPos> freed = new ArrayList<>();
        // On the client, or for a lone drive, nothing is released and the list is empty.
        if (level.isClientSide || !frame.isExtended())
            return freed;

        final BlockPos drivePos = drive.getBlockPos();
        for (final BlockPos cell : frame.cells()) {
            if (cell.equals(drivePos))
                continue;
            if (release(level, cell, drivePos))
                freed.add(cell);
        }
        // The frame is reset to the drive alone even if some cells were unloaded and could not be
        // released.
        drive.setFrame(Frame.single(drivePos));
        return freed;
    }

    /** Lets the drives near the given extenders try to form with them. */
    public static void offerTo(final Level level, final Collection<BlockPos> extenders) {
        if (level.isClientSide || extenders.isEmpty())
            return;
        // Only loaded extender blocks and loaded drives are considered.
        final List<BlockPos> drives =
            DriveStructure.nearbyDrives(extenders,
                pos -> level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof DriveExtenderBlock,
                pos -> level.isLoaded(pos) && level.getBlockEntity(pos) instanceof RiftDriveBlockEntity);
        // Drives earlier in the list form first, so they claim shared extenders before later ones.
        for (final BlockPos drive : drives)
            tryForm(level, drive);
    }

    /**
     * Makes sure the assembly {@code drive} believes it owns is still whole, and re-forms it if
     * not. Does nothing while any cell of its frame is unloaded.
     */
    public static void check(final Level level, final RiftDriveBlockEntity drive) {
        if (level.isClientSide)
            return;
        final Frame frame = drive.frame();
        final BlockPos drivePos = drive.getBlockPos();
        if (!frame.isExtended()) {
            // A lone drive may be able to extend now.
            tryForm(level, drivePos);
            return;
        }
        // A cell in an unloaded chunk is no evidence the frame broke; wait until it can be seen.
        for (final BlockPos cell : frame.cells())
            if (!level.isLoaded(cell))
                return;
        // unform runs first so this drive can reclaim its own extenders. The rest are then offered
        // elsewhere.
        if (!intact(level, drive)) {
            // Release this drive's extenders, re-form it, and offer the rest to other drives.
            final List<BlockPos> freed = unform(level, drive);
            tryForm(level, drivePos);
            offerTo(level, freed);
        }
    }

    /**
     * Whether {@code cell} can be claimed for the drive at {@code drivePos}: a loaded extender that
     * is unformed, already points at this drive, or has no drive.
     */
    static boolean usable(final Level level, final BlockPos cell, final BlockPos drivePos) {
        // An unloaded cell is never usable.
        if (!level.isLoaded(cell))
            return false;
        final BlockState state = level.getBlockState(cell);
        if (!(state.getBlock() instanceof DriveExtenderBlock))
            return false;
        // An unformed extender is usable whatever drive its block entity still names.
        if (!state.getValue(DriveExtenderBlock.FORMED))
            return true;
        if (level.getBlockEntity(cell) instanceof final DriveExtenderBlockEntity extender)
            return extender.pointsAt(drivePos) || extender.drive() == null;
        // A formed extender without its block entity is not usable.
        return false;
    }

    /**
     * Whether a shaft of the assembly of {@code drivePos} may connect to {@code neighbour}: not if
     * the neighbour is a drive or an extender that belongs to a different drive.
     */
    public static boolean mayShareShaft(final BlockGetter level,
        final @Nullable BlockPos drivePos, final BlockPos neighbour) {
        return switch (level.getBlockEntity(neighbour)) {
            // A null drivePos accepts any neighbour. Otherwise the neighbouring drive must be this
            // one.
            case final RiftDriveBlockEntity other -> drivePos == null || other.getBlockPos().equals(drivePos);
            case final DriveExtenderBlockEntity other -> {
                final BlockPos theirs = other.drivePos();
                // An extender with no drive accepts a shaft.
                yield drivePos == null || theirs == null || theirs.equals(drivePos);
            }
            case null, default -> true;
        };
    }

    /**
     * Whether {@code drive}'s frame still fits its position and every other cell of it holds a
     * formed extender pointing at the drive.
     */
    static boolean intact(final Level level, final RiftDriveBlockEntity drive) {
        final Frame frame = drive.frame();
        final BlockPos drivePos = drive.getBlockPos();
        // A frame that no longer fits the drive's position is broken, whatever its cells hold.
        if (!DriveStructure.fits(frame, drivePos))
            return false;
        for (final BlockPos cell : frame.cells()) {
            if (cell.equals(drivePos))
                continue;
            final BlockState state = level.getBlockState(cell);
            // Still an extender, still formed and still pointing at this drive.
            if (state.getBlock() instanceof DriveExtenderBlock && state.getValue(DriveExtenderBlock.FORMED)
                && level.getBlockEntity(cell) instanceof final DriveExtenderBlockEntity extender
                && extender.pointsAt(drivePos))
                continue;
            return false;
        }
        return true;
    }

    /** Frees the extender at {@code cell} if it points at {@code drivePos}. */
    private static boolean release(final Level level, final BlockPos cell, final BlockPos drivePos) {
        // Unloaded cells are left untouched and not reported as freed.
        if (level.isLoaded(cell) && level.getBlockEntity(cell) instanceof final DriveExtenderBlockEntity extender
            && extender.pointsAt(drivePos)) {
            extender.setDrive(null);
            setFormed(level, cell, false);
            return true;
        }
        return false;
    }

    private static void setFormed(final Level level, final BlockPos cell, final boolean formed) {
        final BlockState state = level.getBlockState(cell);
        if (state.getBlock() instanceof DriveExtenderBlock && state.getValue(DriveExtenderBlock.FORMED) != formed)
            // Changed through Create so the kinetic network follows the new state.
            KineticBlockEntity.switchToBlockState(level, cell, state.setValue(DriveExtenderBlock.FORMED, formed));
    }
}
