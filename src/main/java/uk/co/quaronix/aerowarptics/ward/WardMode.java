/*
 * Three ward filter modes. `next` wraps from BLOCK_NETWORKS back to BLOCK_ALL. `byName`
 * (case-insensitive) and `byIndex` fall back to BLOCK_ALL for unknown input, so every lookup
 * resolves to some mode.
 */
package uk.co.quaronix.aerowarptics.ward;

import java.util.Locale;

public enum WardMode {

    BLOCK_ALL,

    ALLOW_NETWORKS,

    BLOCK_NETWORKS;

    public WardMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public String translationKey() {
        // ALLOW_NETWORKS gives "rift_ward.mode.allow_networks".
        return "rift_ward.mode." + name().toLowerCase(Locale.ROOT);
    }

    public boolean usesNetworks() {
        return this != BLOCK_ALL;
    }

    public static WardMode byName(String name) {
        for (WardMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) return mode;
        }
        return BLOCK_ALL;
    }

    public static WardMode byIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : BLOCK_ALL;
    }
}
