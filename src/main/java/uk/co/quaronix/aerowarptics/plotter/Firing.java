package uk.co.quaronix.aerowarptics.plotter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

/**
 * When a plotted rift opens, and how the dock at its far side behaves.
 */
public record Firing(
        boolean dock, boolean fireOnDock, boolean fireOnRedstone, boolean lane,
        int window, double exitSpeed, int dockDelay, double dockRadius, double dockDepth
) {
    /** The exit speed meaning "leave at whatever speed brought us here". */
    public static final double KEEP_SPEED = -1.0;

    /** The sentinel for both dock size fields: derive the radius from the rift via
     *  {@link DockAlign#zoneRadius} and take the usual depth. */
    public static final double AUTO = -1.0;

    /** Longest dock delay allowed. */
    public static final int MAX_DOCK_DELAY = 30;

    /** The smallest dock radius and depth a set size is clamped to. */
    public static final double MIN_DOCK_RADIUS = 2.0;
    public static final double MIN_DOCK_DEPTH = 4.0;

    /**
     * The default docks, fires on redstone, opens for 20, keeps the arrival speed, waits a delay
     * of 2 and uses automatic dock sizes.
     */
    public static final Firing DEFAULT = new Firing(true, false, true, false, 20, KEEP_SPEED, 2, AUTO, AUTO);

    public static final StreamCodec<RegistryFriendlyByteBuf, Firing> STREAM_CODEC =
            StreamCodec.of(Firing::encode, Firing::decode);

    public boolean keepsSpeed() {
        // Any negative exit speed reads as keeping speed, not only KEEP_SPEED.
        return exitSpeed < 0.0;
    }

    public boolean autoDockRadius() {
        // As with exit speed, any negative radius means automatic, not only AUTO.
        return dockRadius < 0.0;
    }

    public boolean autoDockDepth() {
        return dockDepth < 0.0;
    }

    /** The dock's radius for a rift of the given radius. */
    public double dockRadius(double riftRadius) {
        // For example, on automatic a rift of radius 4 gets a dock radius of 12.
        return autoDockRadius() ? DockAlign.zoneRadius(riftRadius) : dockRadius;
    }

    /** The dock's depth, given the usual depth for the craft. */
    public double dockDepth(double keep) {
        return autoDockDepth() ? keep : dockDepth;
    }

    /**
     * Pulls a client-sent setting into range. Non-finite exit speeds read as
     * {@link #KEEP_SPEED}, and non-finite or negative dock sizes as {@link #AUTO}.
     */
    public Firing clamped(int maxWindow, double maxExitSpeed, double maxDockRadius, double maxDockDepth) {
        // Non-finite values are replaced first because NaN fails speed < 0.0, and Math.min would
        // then pass it through.
        double speed = Double.isFinite(exitSpeed) ? exitSpeed : KEEP_SPEED;
        // The maxima are raised to at least 1 for the window and 0 for speed, so a low server
        // limit never inverts a range.
        return new Firing(
                dock, fireOnDock, fireOnRedstone, lane,
                Mth.clamp(window, 1, Math.max(1, maxWindow)),
                speed < 0.0 ? KEEP_SPEED : Math.min(speed, Math.max(0.0, maxExitSpeed)),
                Mth.clamp(dockDelay, 0, MAX_DOCK_DELAY),
                sized(dockRadius, MIN_DOCK_RADIUS, maxDockRadius),
                sized(dockDepth, MIN_DOCK_DEPTH, maxDockDepth));
    }

    /** A dock size as the network may carry it: a length, or asking for the
     *  derived one. NaN reads as neither, so it is caught here explicitly. */
    private static double sized(double value, double floor, double ceiling) {
        if (!Double.isFinite(value) || value < 0.0) {
            return AUTO;
        }
        // The ceiling is raised to the floor, so a radius of 1 with a ceiling of 20 becomes 2, and
        // 50 becomes 20.
        return Mth.clamp(value, floor, Math.max(floor, ceiling));
    }

    public Firing withDock(boolean value) {
        return new Firing(value, fireOnDock, fireOnRedstone, lane, window, exitSpeed, dockDelay, dockRadius, dockDepth);
    }

    public Firing withFireOnDock(boolean value) {
        return new Firing(dock, value, fireOnRedstone, lane, window, exitSpeed, dockDelay, dockRadius, dockDepth);
    }

    public Firing withFireOnRedstone(boolean value) {
        return new Firing(dock, fireOnDock, value, lane, window, exitSpeed, dockDelay, dockRadius, dockDepth);
    }

    public Firing withLane(boolean value) {
        return new Firing(dock, fireOnDock, fireOnRedstone, value, window, exitSpeed, dockDelay, dockRadius, dockDepth);
    }

    public Firing withWindow(int value) {
        return new Firing(dock, fireOnDock, fireOnRedstone, lane, value, exitSpeed, dockDelay, dockRadius, dockDepth);
    }

    public Firing withExitSpeed(double value) {
        return new Firing(dock, fireOnDock, fireOnRedstone, lane, window, value, dockDelay, dockRadius, dockDepth);
    }

    public Firing withDockDelay(int value) {
        return new Firing(dock, fireOnDock, fireOnRedstone, lane, window, exitSpeed, value, dockRadius, dockDepth);
    }

    /**
     * The second argument is the dock depth.
     */
    public Firing withDockSize(double radius, double depth) {
        return new Firing(dock, fireOnDock, fireOnRedstone, lane, window, exitSpeed, dockDelay, radius, depth);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Dock", dock);
        tag.putBoolean("FireOnDock", fireOnDock);
        tag.putBoolean("FireOnRedstone", fireOnRedstone);
        tag.putBoolean("Lane", lane);
        tag.putInt("Window", window);
        tag.putDouble("ExitSpeed", exitSpeed);
        tag.putInt("DockDelay", dockDelay);
        tag.putDouble("DockRadius", dockRadius);
        tag.putDouble("DockDepth", dockDepth);
        return tag;
    }

    public static Firing load(CompoundTag tag) {
        // A tag without Window reads as DEFAULT. Values that are present load unclamped.
        if (!tag.contains("Window")) {
            return DEFAULT;
        }
        // Tags without the dock size fields read as the automatic sizes.
        return new Firing(
                tag.getBoolean("Dock"), tag.getBoolean("FireOnDock"),
                tag.getBoolean("FireOnRedstone"), tag.getBoolean("Lane"),
                tag.getInt("Window"), tag.getDouble("ExitSpeed"), tag.getInt("DockDelay"),
                tag.contains("DockRadius") ? tag.getDouble("DockRadius") : AUTO,
                tag.contains("DockDepth") ? tag.getDouble("DockDepth") : AUTO);
    }

    /**
     * The field order must match decode exactly, since nothing on the wire names them.
     */
    private static void encode(RegistryFriendlyByteBuf buf, Firing value) {
        buf.writeBoolean(value.dock);
        buf.writeBoolean(value.fireOnDock);
        buf.writeBoolean(value.fireOnRedstone);
        buf.writeBoolean(value.lane);
        buf.writeVarInt(value.window);
        buf.writeDouble(value.exitSpeed);
        buf.writeVarInt(value.dockDelay);
        buf.writeDouble(value.dockRadius);
        buf.writeDouble(value.dockDepth);
    }

    /**
     * Values arrive as sent; clamped is what pulls them into range.
     */
    private static Firing decode(RegistryFriendlyByteBuf buf) {
        return new Firing(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt(), buf.readDouble(), buf.readVarInt(), buf.readDouble(), buf.readDouble());
    }
}
