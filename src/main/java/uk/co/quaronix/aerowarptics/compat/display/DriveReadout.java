package uk.co.quaronix.aerowarptics.compat.display;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warp.WarpCourse;

/**
 * What a Display Link reads off a Rift Drive, one line per mode: the drive's
 * state, its charge, its tier and where it is set to go.
 */
public final class DriveReadout {

    public static final List<String> MODES = List.of("state", "charge", "tier", "destination");

    private static final int STATE = 0;
    private static final int CHARGE = 1;
    private static final int TIER = 2;
    private static final int DESTINATION = 3;

    private DriveReadout() {
    }

    /** Only the charge is a bare figure. */
    public static boolean numeric(int mode) {
        return mode == CHARGE;
    }

    public static MutableComponent line(RiftDriveBlockEntity drive, int mode) {
        return switch (mode) {
            case STATE -> AWLang.translate(drive.state().translationKey()).component();
            case CHARGE -> Component.literal(AWLang.percent(drive.charge()));
            case TIER -> AWLang.translate(drive.tier().translationKey()).component();
            case DESTINATION -> {
                WarpCourse course = drive.standingCourse();
                yield course == null || course.label().isEmpty()
                        ? AWLang.translate("gui.astrolabe.no_course").component()
                        : Component.literal(course.label());
            }
            default -> Component.empty();
        };
    }
}
