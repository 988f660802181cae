package uk.co.quaronix.aerowarptics.compat.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

import uk.co.quaronix.aerowarptics.drive.DriveAssembly;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * Display Link reader for a Rift Drive, with the modes of {@link DriveReadout}. A link on a drive
 * extender reads the drive of its assembly.
 */
public class RiftDriveDisplaySource extends AWDisplaySource<RiftDriveBlockEntity> {

    public static final String SOURCE_ID = "rift_drive";

    /**
     * Mode names and numeric() both come from DriveReadout, so the labels and their numeric flags
     * stay in step.
     */
    RiftDriveDisplaySource() {
        super(SOURCE_ID, RiftDriveBlockEntity.class,
                () -> AWBlockEntities.RIFT_DRIVE.get(),
                DriveReadout.MODES.toArray(String[]::new));
    }

    @Override
    protected boolean numeric(int mode) {
        return DriveReadout.numeric(mode);
    }

    @Override
    public void registerExtras() {
        // Registered by block entity type, so a link on an extender reaches this source.
        DisplaySource.BY_BLOCK_ENTITY.add(AWBlockEntities.DRIVE_EXTENDER.get(), this);
    }

    /**
     * This method never calls super.source; the drive is always found through
     * DriveAssembly.driveAt, even when the drive itself is linked.
     */
    @Override
    protected BlockEntity source(DisplayLinkContext context) {
        // Whichever block of the assembly is linked, read the drive it belongs to.
        return DriveAssembly.driveAt(context.level(), context.getSourcePos());
    }

    @Override
    protected MutableComponent line(RiftDriveBlockEntity drive, int mode) {
        return DriveReadout.line(drive, mode);
    }
}
