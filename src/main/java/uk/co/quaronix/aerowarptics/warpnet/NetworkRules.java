/*
 * Shared rules for network names and permissions: how typed names are normalised, compared and
 * validated, and who may manage, attach to or stay on a network.
 */
package uk.co.quaronix.aerowarptics.warpnet;

import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class NetworkRules {

    public static final int NAME_MAX = 24;

    private NetworkRules() {
    }

    /**
     * Trims the text and collapses each whitespace run to one space, so " my   net " becomes "my
     * net"; null becomes empty.
     */
    public static String clean(@Nullable String raw) {
        return raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
    }

    /**
     * Expects an already cleaned name of 1 to 24 characters with no control characters, no DEL and
     * no section sign, which Minecraft uses for formatting codes.
     */
    public static boolean validName(String cleaned) {
        if (cleaned.isEmpty() || cleaned.length() > NAME_MAX) {
            return false;
        }
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            if (c < 0x20 || c == 0x7F || c == '\u00A7') {
                return false;
            }
        }
        return true;
    }

    /**
     * Lower-cases with Locale.ROOT, so that "My Net" and "my  net" share one key whatever the
     * server locale is.
     */
    public static String key(@Nullable String name) {
        return clean(name).toLowerCase(Locale.ROOT);
    }

    public static boolean mayManage(WarpNetwork network, @Nullable UUID actor, boolean operator) {
        return operator || network.isOwnedBy(actor);
    }

    public static boolean mayAttach(WarpNetwork network, @Nullable UUID actor, boolean operator) {
        return operator || network.has(actor);
    }

    /**
     * A machine with no owner stays on any network that still exists.
     */
    public static boolean mayStay(@Nullable WarpNetwork network, @Nullable UUID machineOwner) {
        return network != null && (machineOwner == null || network.has(machineOwner));
    }

    /**
     * atCap(3, 3) is true, while atCap(9, 0) is false because a cap of 0 means unlimited.
     */
    public static boolean atCap(int current, int cap) {
        return cap > 0 && current >= cap;
    }
}
