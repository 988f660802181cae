package uk.co.quaronix.aerowarptics.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.network.ClientboundSupercruisePacket;
import uk.co.quaronix.aerowarptics.rail.RailCorridor;

/**
 * The corridor, on the client.
 *
 * <p>Registers the corridor's dimension effects: no sky, no clouds and no fog, just a dark
 * violet colour.
 *
 * <p>While the player rides something in the corridor, this also drives the hyperspace streaks,
 * in the direction and at the pace the ridden vehicle moves.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class CorridorView {

    private CorridorView() {}

    /**
     * The dimension effects the corridor is drawn under.
     */
    public static final ResourceLocation EFFECTS = AeroWarptics.id("rift_corridor");

    /**
     * The fog colour in the corridor: a very dark violet rather than black.
     */
    private static final Vec3 VOID = new Vec3(0.07, 0.03, 0.12);

    /**
     * The streak colour while riding the corridor.
     */
    private static final int STREAK_COLOUR = 0xC86CFF;
    /** Blocks per tick at which the streaks reach full length. */
    private static final double FULL_PACE = 2.0;

    /** Whether we saw the player riding in the corridor last time we looked. */
    private static boolean riding;
    /** Where the ridden vehicle was, to read the pace off how far it travelled. */
    private static Vec3 lastPosition;

    public static void registerEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(EFFECTS, effects());
    }

    static DimensionSpecialEffects effects() {
        // A NaN cloud height means no clouds, and SkyType.NONE means no sky.
        return new DimensionSpecialEffects(Float.NaN, false,
                DimensionSpecialEffects.SkyType.NONE, false, false) {
            @Override
            public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
                // The incoming colour and brightness are ignored; the fog is always VOID.
                return VOID;
            }

            @Override
            public boolean isFoggyAt(int x, int y) {
                return false;
            }
        };
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused, nothing changes, including lastPosition.
        if (mc.isPaused()) return;
        ClientLevel level = mc.level;
        // streaks only while riding something in the corridor
        Entity riddenRoot = mc.player == null ? null : mc.player.getRootVehicle();
        // getRootVehicle returns the player itself when nothing is ridden, hence the inequality
        // test.
        boolean onRail = level != null && RailCorridor.isCorridor(level)
                && riddenRoot != null && riddenRoot != mc.player;
        if (!onRail) {
            // LEAVE is sent once, only on the tick the ride ends.
            if (riding) {
                HyperspaceStreaks.accept(new ClientboundSupercruisePacket(
                        ClientboundSupercruisePacket.Phase.LEAVE, 0, 0, 0, STREAK_COLOUR, 1.0f));
            }
            riding = false;
            // Dropped so the next ride's first tick sees no movement rather than the jump since
            // the last ride.
            lastPosition = null;
            return;
        }
        Vec3 here = riddenRoot.position();
        // On the first tick, movement is zero, so the pace sits at its 0.25 floor and the
        // direction comes from the look.
        Vec3 moved = lastPosition == null ? Vec3.ZERO : here.subtract(lastPosition);
        lastPosition = here;
        // direction along x from real motion if there is any, else from where the player looks
        double dx = Math.abs(moved.x) > 0.001 ? Math.signum(moved.x) : Math.signum(mc.player.getLookAngle().x == 0
                ? 1.0 : mc.player.getLookAngle().x);
        // Clamped to [0.25, 1]: moving 1 block per tick gives 0.5, and 2 or more gives 1.
        double pace = Math.max(0.25, Math.min(1.0, Math.abs(moved.x) / FULL_PACE));
        HyperspaceStreaks.accept(new ClientboundSupercruisePacket(
                riding ? ClientboundSupercruisePacket.Phase.CRUISE
                       : ClientboundSupercruisePacket.Phase.ENGAGE,
                (float) pace, (float) dx, 0, STREAK_COLOUR, 0.8f));
        riding = true;
    }
}
