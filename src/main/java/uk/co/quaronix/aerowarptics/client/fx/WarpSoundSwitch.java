package uk.co.quaronix.aerowarptics.client.fx;

import java.util.Set;

/**
 * The warp sound cues that the warp sounds setting switches on and off.
 */
public final class WarpSoundSwitch {
    private static final String NAMESPACE = "aerowarptics";

    /**
     * Paths carry no namespace. Set.of is immutable and rejects duplicates, so names() can return
     * it directly.
     */
    private static final Set<String> WARP = Set.of(
            "drive_charging", "drive_charged", "destination_lock", "stabilizing",
            "drive_spin_up", "rift_open", "warp_travel", "warp_exit",
            "warp_failed", "warp_scatter", "drive_cooldown",
            "gate_passage", "gate_arrive",
            "ward_wrench");

    private WarpSoundSwitch() {
    }

    /** The switchable warp sound paths. */
    public static Set<String> names() {
        return WARP;
    }

    public static boolean covers(String namespace, String path) {
        // Both parts must match, so the same path under another namespace is never switched.
        return NAMESPACE.equals(namespace) && WARP.contains(path);
    }
}
