// Stand-in for Create: the shape a track block has: straight along X or Z, or a portal end facing one way.
package com.simibubi.create.content.trains.track;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum TrackShape implements StringRepresentable {
    XO("xo", null), ZO("zo", null),
    PN("pn", Direction.NORTH), PS("ps", Direction.SOUTH), PE("pe", Direction.EAST), PW("pw", Direction.WEST);

    private final String name;
    private final Direction portal;

    TrackShape(String name, Direction portal) {
        this.name = name;
        this.portal = portal;
    }

    /** The portal end whose portal lies in this direction from the track. */
    public static TrackShape asPortal(Direction towardPortal) {
        for (TrackShape shape : values()) if (shape.portal == towardPortal) return shape;
        throw new IllegalArgumentException("no portal track toward " + towardPortal);
    }

    public boolean isPortal() { return portal != null; }

    /** The direction of the portal from a portal end, or null for straight track. */
    public Direction portalFacing() { return portal; }

    /** The axis the rail runs along. */
    public Direction.Axis axis() { return portal != null ? portal.getAxis() : this == XO ? Direction.Axis.X : Direction.Axis.Z; }

    @Override public String getSerializedName() { return name; }
}
