/*
 * Works as a pure decision table. A pending stop takes precedence, states with no flight report
 * nothing to stop, and early flight states halt. WARPING and ARRIVING depend on cruising and on
 * the flight stage.
 */
package uk.co.quaronix.aerowarptics.drive;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.warp.WarpFlight;

// Decides how an emergency stop acts on a rift drive.
public final class EmergencyStop {
    private EmergencyStop() {}

    public enum Action {
        NOTHING_TO_STOP,
        ALREADY_STOPPING,
        HALT,
        THROW_BACK,
        BRAKE;

        /**
         * True only for the three actions that act on the drive.
         */
        public boolean stops() {
            return this == HALT || this == THROW_BACK || this == BRAKE;
        }
    }

    // Decides the action for the drive's state and the stage of its flight
    public static Action decide(RiftDriveState state, @Nullable WarpFlight.Stage stage,
                                boolean cruising, boolean pending) {
        // Checked before state, so a repeated request never triggers a second stopping action.
        if (pending) return Action.ALREADY_STOPPING;

        return switch (state) {
            case IDLE, CHARGING, CHARGED, COOLDOWN, ERROR -> Action.NOTHING_TO_STOP;
            case DESTINATION_SELECTED, STABILIZING -> Action.HALT;
            case WARPING, ARRIVING -> {
                // Cruising always brakes, whatever the stage.
                if (cruising) yield Action.BRAKE;
                // Without a stage, WARPING still halts, but ARRIVING has nothing to stop.
                if (stage == null) yield state == RiftDriveState.WARPING ? Action.HALT : Action.NOTHING_TO_STOP;

                yield switch (stage) {
                    case APPROACH, TRANSIT -> Action.HALT;
                    case CORRIDOR -> Action.THROW_BACK;
                    case BREACH, EMERGE -> Action.BRAKE;
                };
            }
        };
    }
}
