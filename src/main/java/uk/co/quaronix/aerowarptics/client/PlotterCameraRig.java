package uk.co.quaronix.aerowarptics.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import uk.co.quaronix.aerowarptics.client.screen.OrbitCamera;
import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;

/**
 * The client camera of the plotter: a {@link Marker} orbits an eased focus and becomes the camera
 * entity, with first person forced and the GUI hidden until {@link #stop()} restores them.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class PlotterCameraRig {
    /** Fraction of the gap to the wanted focus closed each tick. */
    private static final double FOLLOW = 0.2;

    /**
     * A non-null rig is the flying state. The orbit and saved camera type are set alongside it in
     * start and cleared in stop.
     */
    @Nullable
    private static Marker rig;

    /** The orbit that turn and zoom drive. */
    @Nullable
    private static OrbitCamera orbit;

    /** The current focus, easing toward {@link #wanted}. */
    private static Vec3 focus = Vec3.ZERO;

    /** The focus the rig eases toward. */
    private static Vec3 wanted = Vec3.ZERO;

    @Nullable
    private static CameraType previousType;

    private static boolean previousHideGui;

    /** The rig's yaw, unwrapped so it turns the short way round. */
    private static float yaw;

    private PlotterCameraRig() {}

    /** Whether the rig is driving the camera. */
    public static boolean flying() {
        return rig != null;
    }

    /**
     * Makes the rig the camera, orbiting the centre; if it is already flying, only re-aims it.
     *
     * @param centre the focus to orbit
     * @param yaw the orbit's starting yaw
     * @param pitch the orbit's starting pitch
     * @param distance the orbit's starting distance
     */
    public static void start(Vec3 centre, float yaw, float pitch, float distance) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        // An active flight keeps its orbit, so the given yaw, pitch and distance are ignored; only
        // the focus target moves.
        if (rig != null) {
            aim(centre);
            return;
        }
        ClientLevel level = minecraft.level;
        Marker marker = new Marker(EntityType.MARKER, level);
        orbit = new OrbitCamera(yaw, pitch, distance);
        focus = centre;
        wanted = centre;
        // The user's camera type and GUI flag are saved before being overridden, so stop can put
        // them back.
        previousType = minecraft.options.getCameraType();
        previousHideGui = minecraft.options.hideGui;
        minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        minecraft.options.hideGui = true;
        rig = marker;
        place();
        /* Twice, so the old position and rotation already match the first placement. */
        place();
        // Keeps the unwrapped yaw equal to the marker's rotation after the first placements, so
        // later steps start from it.
        PlotterCameraRig.yaw = marker.getYRot();
        minecraft.setCameraEntity(marker);
    }

    public static void aim(Vec3 centre) {
        wanted = centre;
    }

    /** Turns the orbit, if the rig is flying. */
    public static void turn(float yaw, float pitch) {
        if (orbit != null) {
            orbit.turn(yaw, pitch);
        }
    }

    /** Zooms the orbit, if the rig is flying. */
    public static void zoom(float factor) {
        if (orbit != null) {
            orbit.zoom(factor);
        }
    }

    public static void stop() {
        if (rig == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Entity player = minecraft.player;
        // The camera is handed back only if the rig still holds it, so another camera set
        // elsewhere is left alone.
        if (minecraft.getCameraEntity() == rig) {
            minecraft.setCameraEntity(player);
        }
        if (previousType != null) {
            minecraft.options.setCameraType(previousType);
        }
        minecraft.options.hideGui = previousHideGui;
        rig = null;
        orbit = null;
        previousType = null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (rig == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The rig stops itself once the level is gone or swapped, or the camera entity is no
        // longer the rig.
        if (minecraft.level == null || minecraft.player == null
                || rig.level() != minecraft.level || minecraft.getCameraEntity() != rig) {
            stop();
            return;
        }
        /* The focus eases toward the wanted one. */
        focus = focus.add(wanted.subtract(focus).scale(FOLLOW));
        place();
    }

    /**
     * Places the rig at the orbit's eye offset from {@link #focus}, facing back at the focus.
     */
    private static void place() {
        if (rig == null || orbit == null) {
            return;
        }
        orbit.tick();
        rig.setOldPosAndRot();
        // Only the orbit's eye-minus-focus offset is used; it is applied to this class's eased
        // focus.
        Vector3f offset = orbit.eye(1.0F).sub(orbit.focus(1.0F));
        Vec3 eye = focus.add(offset.x, offset.y, offset.z);
        rig.setPos(eye.x, eye.y, eye.z);
        /* The yaw moves by the shortest step to the target, so interpolation never swings the long way. */
        Vec3 look = focus.subtract(eye);
        float target = (float) PlotGeometry.yawOf(look);
        // The step wraps into [-180, 180). Example: yaw -170 toward target 170 gives 340, then
        // (340 + 540) % 360 - 180 = -20, so yaw becomes -190, the same heading as 170.
        float step = (target - yaw) % 360F;
        step = ((step + 540F) % 360F) - 180F;
        yaw += step;
        rig.setYRot(yaw);
        rig.setXRot((float) PlotGeometry.pitchOf(look));
    }
}
