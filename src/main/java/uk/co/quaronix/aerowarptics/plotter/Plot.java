/*
 * Immutable settings for one plotted rift journey, kept in three forms: NBT through save and load,
 * network bytes through STREAM_CODEC, and the record itself. Each with method returns a copy with
 * one group of fields replaced, and only withTarget also marks the plot as set. Values from a
 * client should go through clamped before use, because load and decode take numbers exactly as
 * stored. facingYaw and facingPitch choose between the explicit facing and the input's.
 */
package uk.co.quaronix.aerowarptics.plotter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

/**
 * Everything one plotted journey runs on: the target, the exit placement, the
 * aim, the input the plot was solved against, the facing and the rift radius.
 */
public record Plot(
        int targetX, int targetY, int targetZ,
        double distance, double bearing, double height,
        boolean aimed, double aimYaw, double aimPitch,
        /** The input facing the plot was solved against, and its reach. */
        double inputYaw, double inputPitch, double inputReach,
        /** Whether a facing of its own was set, rather than following the input's. */
        boolean inputTurned, double faceYaw, double facePitch,
        double radius, boolean set
) {
    /** The smallest rift radius. */
    public static final double MIN_RADIUS = 1.5;
    /**
     * Ranges enforced by clamped: distance and height 0 to 256, reach 4 to 48, aim pitch ±85
     * degrees, while input and face pitch get the full ±90.
     */
    public static final double MAX_DISTANCE = 256.0;
    public static final double MAX_HEIGHT = 256.0;
    public static final double MIN_REACH = 4.0;
    public static final double MAX_REACH = 48.0;
    public static final double MAX_AIM_PITCH = 85.0;

    /**
     * Returned by load when a tag has no "Set" key. Its distance, height, reach and radius are
     * also the fallbacks clamped uses for non-finite input. Its set flag is false.
     */
    public static final Plot NONE = new Plot(0, 64, 0, 48.0, 0.0, 24.0, true, 0.0, 0.0, 0.0, 0.0, 12.0, false, 0.0, 0.0, 6.0, false);

    public static final StreamCodec<RegistryFriendlyByteBuf, Plot> STREAM_CODEC =
            StreamCodec.of(Plot::encode, Plot::decode);

    /**
     * Pulls whatever arrived from a client into the ranges the plotter works in.
     * Non-finite numbers are replaced by defaults before clamping, angles are
     * wrapped, and the radius is capped at {@code maxRadius}.
     */
    public Plot clamped(double maxRadius) {
        // Keeps the ceiling at least MIN_RADIUS so the clamp's minimum never exceeds its maximum.
        // For example, a maxRadius of 1 gives a ceiling of 1.5.
        double ceiling = Math.max(MIN_RADIUS, maxRadius);
        // Target X and Z pass through unchanged, and only Y is bounded to -2048..4096. A
        // non-finite radius falls back to the default 6 capped at the ceiling, so with a ceiling
        // of 4 it becomes 4.
        return new Plot(
                targetX, Mth.clamp(targetY, -2048, 4096), targetZ,
                clamp(distance, 0.0, MAX_DISTANCE, NONE.distance),
                wrapBearing(bearing),
                clamp(height, 0.0, MAX_HEIGHT, NONE.height),
                aimed, Mth.wrapDegrees(finite(aimYaw, 0.0)), clamp(aimPitch, -MAX_AIM_PITCH, MAX_AIM_PITCH, 0.0),
                Mth.wrapDegrees(finite(inputYaw, 0.0)), clamp(inputPitch, -90.0, 90.0, 0.0),
                clamp(inputReach, MIN_REACH, MAX_REACH, NONE.inputReach), inputTurned,
                Mth.wrapDegrees(finite(faceYaw, 0.0)), clamp(facePitch, -90.0, 90.0, 0.0),
                clamp(radius, MIN_RADIUS, ceiling, Math.min(ceiling, NONE.radius)), set);
    }

    /** The set facing where one was made; otherwise the input's. */
    public double facingYaw() {
        // The facing fields are only read when inputTurned is set. Otherwise the input yaw and
        // pitch stand in.
        return inputTurned ? faceYaw : inputYaw;
    }

    public double facingPitch() {
        return inputTurned ? facePitch : inputPitch;
    }

    /**
     * The only with method that sets the set flag to true. All the others carry the current flag.
     */
    public Plot withTarget(int x, int y, int z) {
        return new Plot(x, y, z, distance, bearing, height, aimed, aimYaw, aimPitch, inputYaw, inputPitch, inputReach, inputTurned, faceYaw, facePitch, radius, true);
    }

    /** Returns the plot with the target moved to a different height, leaving whether it is set unchanged. */
    public Plot withTargetY(int y) {
        return new Plot(targetX, y, targetZ, distance, bearing, height, aimed, aimYaw, aimPitch, inputYaw, inputPitch, inputReach, inputTurned, faceYaw, facePitch, radius, set);
    }

    public Plot withExit(double distance, double bearing, double height) {
        return new Plot(targetX, targetY, targetZ, distance, bearing, height, aimed, aimYaw, aimPitch, inputYaw, inputPitch, inputReach, inputTurned, faceYaw, facePitch, radius, set);
    }

    public Plot withAim(boolean aimed, double yaw, double pitch) {
        return new Plot(targetX, targetY, targetZ, distance, bearing, height, aimed, yaw, pitch, inputYaw, inputPitch, inputReach, inputTurned, faceYaw, facePitch, radius, set);
    }

    /**
     * This also replaces the rift radius along with the input facing and reach.
     */
    public Plot withInput(double yaw, double pitch, double reach, double radius) {
        return new Plot(targetX, targetY, targetZ, distance, bearing, height, aimed, aimYaw, aimPitch, yaw, pitch, reach, inputTurned, faceYaw, facePitch, radius, set);
    }

    public Plot withFacing(boolean turned, double yaw, double pitch) {
        return new Plot(targetX, targetY, targetZ, distance, bearing, height, aimed, aimYaw, aimPitch, inputYaw, inputPitch, inputReach, turned, yaw, pitch, radius, set);
    }

    /** Wraps a bearing into [0, 360), reading non-finite values as 0. */
    public static double wrapBearing(double degrees) {
        // Java's % keeps the dividend's sign, so -30 gives -30 and the next line adds 360 to make
        // it 330. 725 gives 5 directly.
        double wrapped = finite(degrees, 0.0) % 360.0;
        return wrapped < 0.0 ? wrapped + 360.0 : wrapped;
    }

    /** Clamps a value, replacing NaN and infinities with the fallback first. */
    private static double clamp(double value, double min, double max, double fallback) {
        // NaN or an infinity is swapped for the fallback first, because clamping cannot be relied
        // on to turn NaN into a number in range.
        return Mth.clamp(finite(value, fallback), min, max);
    }

    /**
     * Used directly on angles that are wrapped rather than clamped, where only non-finite values
     * need replacing.
     */
    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Writes every field under a fixed key. "Set" is always present, and load relies on it to tell
     * a saved plot from an empty tag.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("TargetX", targetX);
        tag.putInt("TargetY", targetY);
        tag.putInt("TargetZ", targetZ);
        tag.putDouble("Distance", distance);
        tag.putDouble("Bearing", bearing);
        tag.putDouble("Height", height);
        tag.putBoolean("Aimed", aimed);
        tag.putDouble("AimYaw", aimYaw);
        tag.putDouble("AimPitch", aimPitch);
        tag.putDouble("InputYaw", inputYaw);
        tag.putDouble("InputPitch", inputPitch);
        tag.putDouble("InputReach", inputReach);
        tag.putBoolean("InputTurned", inputTurned);
        tag.putDouble("FaceYaw", faceYaw);
        tag.putDouble("FacePitch", facePitch);
        tag.putDouble("Radius", radius);
        tag.putBoolean("Set", set);
        return tag;
    }

    /**
     * A tag with no "Set" key gives NONE. Otherwise any other missing key reads as CompoundTag's
     * zero or false default, and no clamping is applied.
     */
    public static Plot load(CompoundTag tag) {
        if (!tag.contains("Set")) {
            return NONE;
        }
        return new Plot(
                tag.getInt("TargetX"), tag.getInt("TargetY"), tag.getInt("TargetZ"),
                tag.getDouble("Distance"), tag.getDouble("Bearing"), tag.getDouble("Height"),
                tag.getBoolean("Aimed"), tag.getDouble("AimYaw"), tag.getDouble("AimPitch"),
                tag.getDouble("InputYaw"), tag.getDouble("InputPitch"), tag.getDouble("InputReach"),
                tag.getBoolean("InputTurned"), tag.getDouble("FaceYaw"), tag.getDouble("FacePitch"),
                tag.getDouble("Radius"), tag.getBoolean("Set"));
    }

    /**
     * Fixed-width writes: 3 ints, 11 doubles and 3 booleans make 103 bytes per plot. The order
     * must match decode exactly.
     */
    private static void encode(RegistryFriendlyByteBuf buf, Plot plot) {
        buf.writeInt(plot.targetX);
        buf.writeInt(plot.targetY);
        buf.writeInt(plot.targetZ);
        buf.writeDouble(plot.distance);
        buf.writeDouble(plot.bearing);
        buf.writeDouble(plot.height);
        buf.writeBoolean(plot.aimed);
        buf.writeDouble(plot.aimYaw);
        buf.writeDouble(plot.aimPitch);
        buf.writeDouble(plot.inputYaw);
        buf.writeDouble(plot.inputPitch);
        buf.writeDouble(plot.inputReach);
        buf.writeBoolean(plot.inputTurned);
        buf.writeDouble(plot.faceYaw);
        buf.writeDouble(plot.facePitch);
        buf.writeDouble(plot.radius);
        buf.writeBoolean(plot.set);
    }

    /**
     * Reads in the same order encode writes. Java evaluates the arguments left to right, so they
     * line up with the constructor's parameter order.
     */
    private static Plot decode(RegistryFriendlyByteBuf buf) {
        return new Plot(
                buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readBoolean());
    }
}
