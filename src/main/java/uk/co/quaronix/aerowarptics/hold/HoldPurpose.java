package uk.co.quaronix.aerowarptics.hold;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Why a hold was taken.
 */
public enum HoldPurpose {
    RESIDENCY,
    FLIGHT,
    PREVIEW,
    REACH,
    CHUTE_PARTNER,
    GATE_FAR_END,
    PLOTTED,
    BERTHED;

    /**
     * Whether a hold of this purpose holds its ship itself.
     */
    public boolean holdsShip() {
        // PREVIEW, REACH and CHUTE_PARTNER return false.
        return this == RESIDENCY || this == FLIGHT || this == PLOTTED || this == BERTHED || this == GATE_FAR_END;
    }

    /**
     * This id is what gets saved and parsed back; renaming a constant changes its id, and saved
     * holds using the old id are dropped on load.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static @Nullable HoldPurpose byId(String id) {
        for (HoldPurpose purpose : values()) {
            if (purpose.id().equals(id)) {
                return purpose;
            }
        }
        return null;
    }
}
