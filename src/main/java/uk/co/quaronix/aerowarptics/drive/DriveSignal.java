/*
 * Maps each rift drive state to a redstone strength from 0 to 15; only CHARGING varies, scaling
 * charge across 2 to 13.
 */
package uk.co.quaronix.aerowarptics.drive;

// Redstone signal strength for a rift drive's state and charge.
public final class DriveSignal {
    public static final int IDLE = 0;
    public static final int RECOVERING = 1;
    public static final int CHARGING_LEAST = 2;
    public static final int CHARGING_MOST = 13;
    public static final int CHARGED = 14;
    public static final int WORKING = 15;

    private DriveSignal() {}

    public static int of(RiftDriveState state, float charge) {
        return switch (state) {
            case IDLE -> IDLE;
            case COOLDOWN, ERROR -> RECOVERING;
            case CHARGING -> charging(charge);
            case CHARGED -> CHARGED;
            case DESTINATION_SELECTED, STABILIZING, WARPING, ARRIVING -> WORKING;
        };
    }

    static int charging(float charge) {
        int steps = CHARGING_MOST - CHARGING_LEAST + 1;
        float clamped = Float.isNaN(charge) ? 0f : Math.max(0f, Math.min(1f, charge));
        // steps is 12. A charge of 0.5 gives 6, so 8. A charge of 1.0 gives 12, capped to 11, so
        // 13, staying below CHARGED's 14.
        return CHARGING_LEAST + Math.min(steps - 1, (int) (clamped * steps));
    }
}
