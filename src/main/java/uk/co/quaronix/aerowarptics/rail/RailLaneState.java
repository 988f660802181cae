package uk.co.quaronix.aerowarptics.rail;

import net.minecraft.util.StringRepresentable;

/**
 * The state of a rail lane end. Serialized by name; an unknown name reads as {@link #NO_ROUTE}.
 */
public enum RailLaneState implements StringRepresentable {
    /**
     * These names are persisted. Renaming one makes older saves read it as NO_ROUTE.
     */
    READY("ready"),
    NO_ROUTE("no_route"),
    LEGACY("legacy");

    private final String name;

    RailLaneState(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public String translationKey() {
        // For example, NO_ROUTE gives "gate.rail.lane.no_route".
        return "gate.rail.lane." + name;
    }

    public static RailLaneState byName(String name) {
        for (RailLaneState value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        // Unknown, empty and null names all fall back here instead of throwing.
        return NO_ROUTE;
    }
}
