package uk.co.quaronix.aerowarptics.client.fx;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * The camera shake the warp effects share: each jolt adds to one amount that dies away each tick,
 * and shakes the camera while the screen-shake setting is on.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class WarpScreenShake {
    /** The most shake there can be, in degrees. */
    private static final float MAX = 3.0F;
    /** The share of the shake kept from one tick to the next. */
    private static final float DECAY = 0.85F;

    private static float amount;
    private static float last;
    private static int age;

    private WarpScreenShake() {
    }

    /** A jolt: its strength adds to what is still shaking, up to the most there can be. */
    public static void add(float strength) {
        if (strength > 0F) amount = Math.min(MAX, amount + strength);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        last = amount;
        amount *= DECAY;
        if (amount < 0.01F) amount = 0F;
        age++;
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!AWConfig.SCREEN_SHAKE.get()) return;
        float partial = (float) event.getPartialTick();
        float now = Mth.lerp(partial, last, amount);
        if (now <= 0F) return;
        float t = age + partial;
        event.setYaw(event.getYaw() + now * (RiftShatter.noise(age, 0) - 0.5F) * 2F);
        event.setPitch(event.getPitch() + now * (RiftShatter.noise(age, 1) - 0.5F) * 2F);
        event.setRoll(event.getRoll() + now * 0.5F * Mth.sin(t * 2.3F));
    }
}
