package uk.co.quaronix.aerowarptics.astrolabe;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.warp.WarpCourse;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/**
 * One cell of an astrolabe table. Four astrolabe blocks in a 2x2 square on one
 * level make a table; its north-west cell is the controller, which charts the
 * anchors for the drive of the ship the table rides and sets that drive's
 * standing course.
 */
public class AstrolabeBlockEntity extends SmartBlockEntity {

    public AstrolabeBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.ASTROLABE.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /**
     * The controller of the table this cell is part of, or null when no
     * complete square holds it. Squares are tried with this cell at their
     * north-west, north-east, south-west, then south-east corner.
     */
    public @Nullable AstrolabeBlockEntity controller() {
        if (level == null) return null;
        for (BlockPos corner : List.of(worldPosition, worldPosition.west(), worldPosition.north(),
                worldPosition.north().west())) {
            if (cell(corner) && cell(corner.east()) && cell(corner.south()) && cell(corner.south().east())
                    && level.getBlockEntity(corner) instanceof AstrolabeBlockEntity controller) {
                return controller;
            }
        }
        return null;
    }

    private boolean cell(BlockPos pos) {
        return level.getBlockState(pos).is(AWBlocks.ASTROLABE.get());
    }

    /** The airship the table rides; none on the client. */
    public @Nullable Airship airship() {
        return level == null || level.isClientSide ? null : Airship.containing(this);
    }

    /** The drive the table steers: the first drive aboard its ship. */
    public @Nullable RiftDriveBlockEntity drive() {
        Airship ship = airship();
        if (ship == null) return null;
        List<RiftDriveBlockEntity> drives = ship.machines(RiftDriveBlockEntity.class);
        return drives.isEmpty() ? null : drives.get(0);
    }

    /** Sets the drive's standing course to the anchor, keeping the altitude hold already chosen. */
    public WarpFailure select(ServerPlayer player, UUID anchorId) {
        RiftDriveBlockEntity drive = drive();
        WarpFailure allowed = mayEdit(player, drive);
        if (allowed.isFailure()) return allowed;
        ServerLevel here = (ServerLevel) level;
        WarpAnchor anchor = WarpAnchorRegistry.get(here).byId(anchorId);
        // An anchor the player cannot see is as good as missing.
        if (anchor == null || !anchor.isVisibleTo(player, WarpNetworkRegistry.get(here))) {
            return WarpFailure.ANCHOR_MISSING;
        }
        WarpCourse standing = drive.standingCourse();
        drive.setStandingCourse(new WarpCourse(anchor.id(), null, null, anchor.displayName(),
                standing != null && standing.holdAltitude(), 0));
        return WarpFailure.NONE;
    }

    /** Whether the standing course keeps the ship's altitude; there must be a course to hold. */
    public WarpFailure setHoldAltitude(ServerPlayer player, boolean hold) {
        RiftDriveBlockEntity drive = drive();
        WarpFailure allowed = mayEdit(player, drive);
        if (allowed.isFailure()) return allowed;
        WarpCourse c = drive.standingCourse();
        if (c == null) return WarpFailure.ANCHOR_MISSING;
        drive.setStandingCourse(new WarpCourse(c.anchorId(), c.fix(), c.dimension(), c.label(), hold, c.arrivalHeight()));
        return WarpFailure.NONE;
    }

    /** A drive must be there, the player allowed to use it, and no warp under way. */
    private static WarpFailure mayEdit(ServerPlayer player, @Nullable RiftDriveBlockEntity drive) {
        if (drive == null) return WarpFailure.NO_AIRSHIP;
        WarpFailure access = WarpValidator.validatePlayer(player, drive);
        if (access.isFailure()) return access;
        return drive.state().isSequenceRunning() ? WarpFailure.DRIVE_BUSY : WarpFailure.NONE;
    }
}
